package de.garvatia.dranovia.clientmodul.core.util;

import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Eine Version der Form major.minor.patch, z.B. die Serviceversion "7.4.1" aus dem
 * Dienstverzeichnis des Konnektors. Verglichen wird numerisch Teil für Teil.
 */
public final class SemanticVersion implements Comparable<SemanticVersion> {

    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private static final Comparator<SemanticVersion> ORDER = Comparator
            .comparingInt((SemanticVersion v) -> v.major)
            .thenComparingInt(v -> v.minor)
            .thenComparingInt(v -> v.patch);

    private final int major;
    private final int minor;
    private final int patch;

    private SemanticVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Empty when the text is null or not of the form major.minor.patch.
     */
    public static Optional<SemanticVersion> createVersion(String version) {
        if (version == null) {
            return Optional.empty();
        }
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.matches()) {
            return Optional.empty();
        }
        return Optional.of(new SemanticVersion(Integer.parseInt(matcher.group(1)),
                Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3))));
    }

    @Override
    public int compareTo(SemanticVersion other) {
        return ORDER.compare(this, other);
    }
}
