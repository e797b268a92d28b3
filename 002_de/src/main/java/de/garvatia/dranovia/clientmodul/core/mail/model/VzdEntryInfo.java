/*
 * Mutable holder for a raw version string and two lists of OID strings. Each setter stores the
 * reference it is given, and each getter returns that same reference, so callers share the list
 * objects.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model;

import java.util.List;

public class VzdEntryInfo {
    /**
     * Kept as the unparsed text; nothing here converts it to a version constant.
     */
    private String rawKimVersion;
    private List<String> professionOIDs;
    private List<String> specializationOIDs;

    public List<String> getProfessionOIDs() {
        return professionOIDs;
    }

    public void setProfessionOIDs(List<String> professionOIDs) {
        this.professionOIDs = professionOIDs;
    }

    public List<String> getSpecializationOIDs() {
        return specializationOIDs;
    }

    public void setSpecializationOIDs(List<String> specializationOIDs) {
        this.specializationOIDs = specializationOIDs;
    }

    public String getRawKimVersion() {
        return rawKimVersion;
    }

    public void setRawKimVersion(String rawKimVersion) {
        this.rawKimVersion = rawKimVersion;
    }
}
