package de.garvatia.dranovia.clientmodul.core.vzd;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Inject;

import org.apache.directory.ldap.client.api.LdapConnectionPool;
import org.apache.directory.ldap.client.template.LdapConnectionTemplate;

@RequestScoped
public class LdapConnectionTemplateProducer  {

    @Inject
    private LdapConnectionPool ldapConnectionPool;

    /**
     * The template holds no connection itself; each operation uses the injected pool.
     */
    @Produces
    public LdapConnectionTemplate produceLdapConnectionTemplate() {
        // Das Template borgt sich seine Verbindungen intern aus dem Pool und gibt sie wieder zurück.
        return new LdapConnectionTemplate(ldapConnectionPool);
    }
}
