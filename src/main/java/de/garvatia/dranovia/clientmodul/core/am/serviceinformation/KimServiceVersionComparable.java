/*
 * Turns a version string into the list of its digit runs and orders versions by comparing those
 * numbers one position at a time, with missing trailing positions counted as zero. The original
 * text is kept for display and for lookups by callers, while equals and hashCode look only at the
 * number list.
 */
package de.garvatia.dranovia.clientmodul.core.am.serviceinformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KimServiceVersionComparable implements Comparable<KimServiceVersionComparable> {

    /**
     * Matches each maximal run of digits, so letters and separators are skipped; "v1.2-rc3" yields
     * 1, 2, 3.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    private final String original;
    private final List<Integer> segments;

    private KimServiceVersionComparable(String original, List<Integer> segments) {
        this.original = original;
        this.segments = segments;
    }

    public List<Integer> getSegments() {
        return segments;
    }

    public String getOriginal() {

        return original;
    }

    /**
     * Throws IllegalArgumentException for null, blank or digit-free input; a digit run beyond int
     * range makes Integer.parseInt throw NumberFormatException, which is also an
     * IllegalArgumentException.
     */
    public static KimServiceVersionComparable parse(String version) {

        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("Version kann nicht leer sein");
        }

        Matcher m = NUMBER_PATTERN.matcher(version);
        List<Integer> segs = new ArrayList<>();

        while (m.find()) {
            segs.add(Integer.parseInt(m.group()));
        }

        if (segs.isEmpty()) {
            throw new IllegalArgumentException("Keine numerischen Segmente gefunden: " + version);
        }

        return new KimServiceVersionComparable(version, segs);
    }

    @Override
    public int compareTo(KimServiceVersionComparable o) {
        int max = Math.max(segments.size(), o.segments.size());

        for (int i = 0; i < max; i++) {
            int a = (i < segments.size()) ? segments.get(i) : 0;
            int b = (i < o.segments.size()) ? o.segments.get(i) : 0;

            int cmp = Integer.compare(a, b);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return original;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KimServiceVersionComparable that)) {
            return false;
        }
        // The original text is not compared, so "1.2" and "v1.2" are equal.
        return segments.equals(that.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(segments);
    }
}
