/*
 * Full configuration of one connector: the call context, client certificate, server certificate,
 * credentials and authentication method, plus URL, ID and a default marker. Every field is a plain
 * mutable property set through setters, and this class does not enforce the required markings in
 * the schema annotations.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Darstellung einer Konfiguration für einen Konnektor.
 */
@Schema(name = "KonnektorConfiguration", title = "KonnektorConfiguration", description = "Konfigurationsdarstellung für einen Konnektor")
public class KonnektorConfiguration {

    @Schema(description = "Die Konnektor-ID (wird nur bei Anlage von Konnektoren gebraucht)")
    private String id;
    @Schema(description = "URL für den Konnektor")
    private String url;
    @Schema(description = "Aufrufkontext des Konnektors", required = true)
    private KonnektorContext ctx;
    @Schema(description = "Privater Schlüssel")
    private ClientAuthCertificate clientAuthCertificate;
    @Schema(description = "Zertifikat")
    private ServerCertificate serverCertificate;
    @Schema(description = "Flag, ob es sich um den Default-Konnektor handelt")
    private boolean defaultFlag;
    @Schema(description = "Zugangsdaten")
    private Credential credentials;
    @Schema(description = "Authentifizierungsmethode, die am Konnektor konfiguriert ist", required = true)
    private AuthType authType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ClientAuthCertificate getClientAuthCertificate() {
        return clientAuthCertificate;
    }

    public void setClientAuthCertificate(ClientAuthCertificate clientAuthCertificate) {
        this.clientAuthCertificate = clientAuthCertificate;
    }

    public ServerCertificate getServerCertificate() {
        return serverCertificate;
    }

    public void setServerCertificate(ServerCertificate serverCertificate) {
        this.serverCertificate = serverCertificate;
    }

    public Credential getCredentials() {
        return credentials;
    }

    public void setCredentials(Credential credentials) {
        this.credentials = credentials;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public KonnektorContext getCtx() {
        return ctx;
    }

    public void setCtx(KonnektorContext ctx) {
        this.ctx = ctx;
    }
}
