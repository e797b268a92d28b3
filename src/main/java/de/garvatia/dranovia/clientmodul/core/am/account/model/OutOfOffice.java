/*
 * Mutable holder for an account's out-of-office notice. It is filled either field by field through
 * the setters or all at once through the four-argument constructor. No field is checked or
 * defaulted, so any of them may be null.
 */
package de.garvatia.dranovia.clientmodul.core.am.account.model;

import java.time.OffsetDateTime;

/**
 * Abwesenheitsnotiz eines Accounts, unabhängig von der API-Version des Account Managers.
 */
public class OutOfOffice {
    private String message;
    /**
     * Uses Boolean, so the value can be null as well as true or false; unboxing a null value
     * throws NullPointerException.
     */
    private Boolean active;
    /**
     * OffsetDateTime keeps the offset as given, so two values for the same instant with different
     * offsets are unequal under equals but equal under isEqual.
     */
    private OffsetDateTime startDate;
    private OffsetDateTime endDate;

    public OutOfOffice() {
    }

    /**
     * Stores the arguments as given, with no check that startDate lies before endDate.
     */
    public OutOfOffice(String message, Boolean active, OffsetDateTime startDate, OffsetDateTime endDate) {
        this.message = message;
        this.active = active;
        this.startDate = startDate;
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

    public OffsetDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(OffsetDateTime startDate) {
        this.startDate = startDate;
    }

    public OffsetDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(OffsetDateTime endDate) {
        this.endDate = endDate;
    }
}
