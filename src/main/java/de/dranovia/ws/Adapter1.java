/*
 * JAXB adapter that turns XML strings into OffsetDateTime values and back by delegating both
 * directions to DataTypeAdapter, so a null value passes through as null.
 */
package de.dranovia.ws;

import de.garvatia.dranovia.konnektor.sds.DataTypeAdapter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.OffsetDateTime;

public class Adapter1 extends XmlAdapter<String, OffsetDateTime> {
    @Override
    public OffsetDateTime unmarshal(String s) {
        return DataTypeAdapter.parseOffsetDateTime(s);
    }

    @Override
    public String marshal(OffsetDateTime dt) {
        return DataTypeAdapter.printOffsetDateTime(dt);
    }
}
