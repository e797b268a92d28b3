package de.garvatia.dranovia.clientmodul.core.am.serviceinformation;

/**
 * Versionen der Schnittstellen von Account Manager und KAS. Der Textwert ist die Schreibweise in
 * der Konfiguration, z.B. "v23" im Versions-Mapping "1.5.4:v24".
 */
public enum ApiVersion {
    V23("v23"),
    V24("v24");

    private final String value;

    ApiVersion(String value) {
        this.value = value;
    }

    /**
     * Ignores case, so "V24" and "v24" both give V24. Any other text, including null, throws
     * IllegalArgumentException.
     */
    public static ApiVersion fromString(String value) {
        for (ApiVersion version : values()) {
            if (version.value.equalsIgnoreCase(value)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unbekannte API-Version '" + value + "'");
    }
}
