/*
 * Hands out the account API client for the API version that the service information provider
 * reports for a username, choosing between two injected, version-specific clients. The setters let
 * the provider and the v2.3 client be replaced; the v2.4 client has no accessor.
 */
package de.garvatia.dranovia.clientmodul.core.am.account;

import de.garvatia.dranovia.clientmodul.core.am.account.v23.AccountApiClientV23;
import de.garvatia.dranovia.clientmodul.core.am.account.v24.AccountApiClientV24;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ApiVersion;
import de.garvatia.dranovia.clientmodul.core.am.serviceinformation.ServiceInformationProvider;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

@ApplicationScoped
public class AccountApiClientProducer
{
    @Inject
    private ServiceInformationProvider serviceInformationProvider;

    @Inject
    private AccountApiClientV23 v23Client;

    @Inject
    private AccountApiClientV24 v24Client;

    public ServiceInformationProvider getServiceInformationProvider()
    {
        return serviceInformationProvider;
    }

    public void setServiceInformationProvider( final ServiceInformationProvider serviceInformationProvider )
    {
        this.serviceInformationProvider = serviceInformationProvider;
    }

    public AccountApiClientV23 getV23Client()
    {
        return v23Client;
    }

    public void setV23Client( final AccountApiClientV23 v23Client )
    {
        this.v23Client = v23Client;
    }

    public AccountApiClient produce( String username )
    {
        // The version is looked up on each call, so the same producer serves users on different
        // versions; a null version makes the switch throw NullPointerException.
        final ApiVersion version = serviceInformationProvider.getApiVersion( username );
        final AccountApiClient accountApiClient = switch ( version )
        {
            case V23 -> v23Client;
            case V24 -> v24Client;
        };
        return accountApiClient;
    }
}
