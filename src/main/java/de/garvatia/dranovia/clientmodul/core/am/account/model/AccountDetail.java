/*
 * Mutable holder for one account's username, version, registration status and deregistration
 * value. It is filled either by the four-argument constructor or by setters after the no-argument
 * one, and every field stays null until assigned.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.model;

public class AccountDetail {
    private String username;
    private String kimVersion;
    private String regStat;
    /**
     * Boxed Long, so an absent deregistration value is null rather than zero.
     */
    private Long deregDate;

    public AccountDetail() {
    }

    /**
     * The third argument lands in regStat, so the argument order is username, version, status,
     * then deregistration value.
     */
    public AccountDetail(String username, String kimVersion, String regstat, Long deregDate) {
        this.username = username;
        this.kimVersion = kimVersion;
        this.regStat = regstat;
        this.deregDate = deregDate;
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

    public String getRegStat() {
        return regStat;
    }

    public void setRegStat(String registrationStatus) {
        this.regStat = registrationStatus;
    }

    public Long getDeregDate() {
        return deregDate;
    }

    public void setDeregDate(Long deregDate) {
        this.deregDate = deregDate;
    }
}
