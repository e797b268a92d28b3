package de.garvatia.dranovia.clientmodul.core.am.account.model;

/**
 * Ergebnis einer Zertifikatserstellung beim Account Manager, unabhängig von der API-Version.
 */
public class Cert200CreationResponse {
    /**
     * The created certificate file as delivered by the account manager (Base64 text).
     */
    private String file;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
