/*
 * Mutable holder for one directory entry's KIM version and its lists of profession and
 * specialization OIDs, filled through setters and read through getters.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import de.garvatia.dranovia.clientmodul.core.mail.model.header.KimVersion;

import java.util.List;

public class VzdEntryInfo {

    private KimVersion kimVersion;
    /**
     * Setters store the list reference as given and getters return it unchanged, so callers share
     * one list object. Each field stays null until it is set.
     */
    private List<String> professionOIDs;
    private List<String> specializationOIDs;

    public KimVersion getKimVersion() {
        return this.kimVersion;
    }

    public void setKimVersion(KimVersion kimVersion) {
        this.kimVersion = kimVersion;
    }

    public List<String> getProfessionOIDs() {
        return this.professionOIDs;
    }

    public void setProfessionOIDs(List<String> professionOIDs) {
        this.professionOIDs = professionOIDs;
    }

    public List<String> getSpecializationOIDs() {
        return this.specializationOIDs;
    }

    public void setSpecializationOIDs(List<String> specializationOIDs) {
        this.specializationOIDs = specializationOIDs;
    }
}
