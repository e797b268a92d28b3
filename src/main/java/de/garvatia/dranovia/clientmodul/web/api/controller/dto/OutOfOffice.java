/*
 * Models an account's out-of-office note as a mutable bean with start and end date, message text
 * and an active flag. It can be built empty and filled through the setters, or created complete
 * through the four-argument constructor.
 */
package de.garvatia.dranovia.clientmodul.web.api.controller.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(name = "OutOfOffice", description = "Abwesenheitsnotiz des Accounts")
public class OutOfOffice {

    @Schema(description = "Beginn der Abwesenheit")
    private Date startDate;

    @Schema(description = "Ende der Abwesenheit")
    private Date endDate;

    @Schema(description = "Text der Abwesenheitsnotiz")
    private String message;

    /**
     * A Boolean rather than a boolean, so an absent flag stays null instead of turning into false.
     */
    @Schema(description = "Ist die Abwesenheitsnotiz aktiv")
    private Boolean active;

    /**
     * Lets frameworks that build beans by reflection create an empty instance before calling the
     * setters.
     */
    public OutOfOffice() {
    }

    public OutOfOffice(Date startDate, Date endDate, String message, Boolean active) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.message = message;
        this.active = active;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
