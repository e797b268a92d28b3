/*
 * Carries account data for the admin API: username, kim+ version, registration status and
 * deregistration date, copied from AccountDetail or set one by one through the no-arg constructor
 * and setters.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import de.garvatia.dranovia.clientmodul.core.am.account.model.AccountDetail;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AdmAccount", description = "Informationen des Accounts")
public class AdmAccount {

    @Schema(description = "Account E-Mail-Adresse", required = true)
    private String username;

    @Schema(description = "kim+ Version")
    private String kimVersion;

    @Schema(description = "Registrierungsinformation")
    private String regStat;

    /**
     * Boxed Long, so an account without a deregistration date can hold null here.
     */
    @Schema(description = "Datum der Deregestrierung")
    private Long deregDate;

    public AdmAccount() {
    }

    /**
     * Copies the four values straight from the given detail; a null argument throws
     * NullPointerException.
     */
    public AdmAccount(AccountDetail accountDetail) {
        this.username = accountDetail.getUsername();
        this.kimVersion = accountDetail.getKimVersion();
        this.regStat = accountDetail.getRegStat();
        this.deregDate = accountDetail.getDeregDate();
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

    public void setRegStat(String regStat) {
        this.regStat = regStat;
    }

    public Long getDeregDate() {
        return deregDate;
    }

    public void setDeregDate(Long deregDate) {
        this.deregDate = deregDate;
    }
}
