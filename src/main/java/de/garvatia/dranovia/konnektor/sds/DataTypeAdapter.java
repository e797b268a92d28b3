/*
 * Static conversions between ISO-8601 strings and java.time values, called by the JAXB adapters. A
 * null input yields null in both directions, and a malformed string makes the java.time parse
 * methods throw DateTimeParseException.
 */
package de.garvatia.dranovia.konnektor.sds;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Adapter, der bei der XML-Serialisierung den korrekten String für OffsetDateTime und LocalDate erzeugt.
 */
public class DataTypeAdapter {

    private DataTypeAdapter() {
    }

    public static OffsetDateTime parseOffsetDateTime(String s) {
        return s == null ? null : OffsetDateTime.parse(s);
    }

    public static String printOffsetDateTime(OffsetDateTime dt) {
        return dt == null ? null : dt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public static LocalDate parseLocalDate(String s) {
        return s == null ? null : LocalDate.parse(s);
    }

    public static String printLocalDate(LocalDate localDate) {
        // For four-digit years, LocalDate.toString gives the yyyy-MM-dd form that parseLocalDate
        // reads back.
        return localDate == null ? null : localDate.toString();
    }
}
