/*
 * Mutable holder for the data needed to register an account: initial password, reference id,
 * version, username and a password kept as a char array. It can be built complete by the
 * five-argument constructor, or built empty and filled by setters.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.model;

public class AccountRegistration {
    private String iniPassword;
    private String referenceId;
    private String kimVersion;
    private String username;
    /**
     * The array reference is stored and returned as is, with no copy. Changes a caller makes to
     * the array are therefore visible through getPassword, and the reverse holds as well.
     */
    private char[] password;

    public AccountRegistration(String iniPassword, String referenceId, String kimVersion, String username, char[] password) {
        this.iniPassword = iniPassword;
        this.referenceId = referenceId;
        this.kimVersion = kimVersion;
        this.username = username;
        this.password = password;
    }

    public AccountRegistration() {
    }

    public String getIniPassword() {
        return iniPassword;
    }

    public void setIniPassword(String iniPassword) {
        this.iniPassword = iniPassword;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getKimVersion() {
        return kimVersion;
    }

    public void setKimVersion(String kimVersion) {
        this.kimVersion = kimVersion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }
}
