/*
 * Lists the KIM specification versions as constants holding their version text. Lookups go from
 * text to constant, and compareToVersion orders constants numerically, with a plus variant ranked
 * just above its base.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model.header;

/**
 * KIM Spezifikationsversionen.
 */
public enum KimVersion {
    /**
     * KIM Spezifikationsversion 1.0.
     */
    KIM_VERSION1_0("1.0"),

    /**
     * KIM Spezifikationsversion 1.5.
     */
    KIM_VERSION1_5("1.5"),

    /**
     * KIM Spezifikationsversion 1.5+.
     */
    KIM_VERSION1_5_PLUS("1.5+"),

    /**
     * Nicht unterstützte Version.
     */
    NOT_SUPPORTED("100000.0");

    private final String version;

    KimVersion(String version) {
        this.version = version;
    }

    public boolean equalsVersion(String otherVersion) {
        return this.version.equals(otherVersion);
    }

    public static KimVersion findByValue(String version) {
        for (KimVersion v : values()) {
            // toString returns the version text, so "1.5+" finds KIM_VERSION1_5_PLUS. Any text
            // that matches no constant, including null, yields NOT_SUPPORTED.
            if (v.toString().equals(version)) {
                return v;
            }
        }
        return NOT_SUPPORTED;
    }

    public KimVersion nonPlusVersion() {
        // Drops the trailing "+", so "1.5+" becomes "1.5" and maps to KIM_VERSION1_5.
        return this.isPlus() ? KimVersion.findByValue(this.version.substring(0, this.version.length() - 1)) : this;
    }

    @Override
    public String toString() {
        return version;
    }

    public int compareToVersion(KimVersion otherVersion) {
        int comparisonResult = versionAsDouble(version).compareTo(versionAsDouble(otherVersion.toString()));
        // Equal numbers on different constants means one side carries "+": 1.5+ against 1.5 gives
        // 1, and 1.5 against 1.5+ gives -1.
        if (comparisonResult == 0) {
            if (this.equals(otherVersion))
                return 0;
            if (version.contains("+")) {
                return 1;
            } else {
                return -1;
            }
        }
        return comparisonResult;
    }

    public boolean isPlus() {
        return this.version.endsWith("+");
    }

    private Double versionAsDouble(String version) {
        if (version.contains("+")) {
            version = version.replace("+", "");
        }
        return Double.valueOf(version);
    }
}
