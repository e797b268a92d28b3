/*
 * Mutable holder for the values to change on an account: out-of-office settings, username,
 * version, reference id, data time to live and password. Only the implicit no-argument constructor
 * exists, so every field starts null and callers set just the ones they need.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.model;

public class AccountUpdate {
    private OutOfOffice outOfOffice;
    private String username;
    private String kimVersion;
    private String referenceId;
    /**
     * Boxed Integer, so the value can be null, which is distinct from zero.
     */
    private Integer dataTimeToLive;
    private String password;

    public OutOfOffice getOutOfOffice() {
        return outOfOffice;
    }

    public void setOutOfOffice(OutOfOffice outOfOffice) {
        this.outOfOffice = outOfOffice;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getKimVersion() {
        return kimVersion;
    }

    public void setKimVersion(String kimVersion) {
        this.kimVersion = kimVersion;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public Integer getDataTimeToLive() {
        return dataTimeToLive;
    }

    public void setDataTimeToLive(Integer dataTimeToLive) {
        this.dataTimeToLive = dataTimeToLive;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
