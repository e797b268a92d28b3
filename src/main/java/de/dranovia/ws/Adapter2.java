/*
 * JAXB adapter that maps XML date strings to LocalDate and back, with DataTypeAdapter doing the
 * parsing and printing and passing null through unchanged.
 */
package de.dranovia.ws;

import de.garvatia.dranovia.konnektor.sds.DataTypeAdapter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.LocalDate;

public class Adapter2 extends XmlAdapter<String, LocalDate> {
    @Override
    public LocalDate unmarshal(String s) {
        return DataTypeAdapter.parseLocalDate(s);
    }

    @Override
    public String marshal(LocalDate localDate) {
        return DataTypeAdapter.printLocalDate(localDate);
    }
}
