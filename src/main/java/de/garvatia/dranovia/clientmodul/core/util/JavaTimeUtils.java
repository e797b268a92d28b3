/*
 * Converts an Instant to an XMLGregorianCalendar through a GregorianCalendar in the default time
 * zone. A DatatypeConfigurationException is rethrown unchecked.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import java.time.Instant;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.deltaspike.core.util.ExceptionUtils;

public class JavaTimeUtils {

    private JavaTimeUtils() {
    }

    public static XMLGregorianCalendar toXMLGregorianCalendar(Instant instant) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        // toEpochMilli drops the nanoseconds, so the result has at most millisecond precision.
        gregorianCalendar.setTimeInMillis(instant.toEpochMilli());

        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCalendar);
        } catch (DatatypeConfigurationException e) {
            throw ExceptionUtils.throwAsRuntimeException(e);
        }
    }
}
