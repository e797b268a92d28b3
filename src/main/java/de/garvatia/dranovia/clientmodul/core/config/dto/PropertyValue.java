package de.garvatia.dranovia.clientmodul.core.config.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Neuer Wert eines Config Properties
 */
@Schema(name = "PropertyValue", description = "Neuer Wert des Properties")
public class PropertyValue {

    @Schema(description = "Wert des Properties")
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value itself, as it appears in the debug log of an update.
     */
    @Override
    public String toString() {
        return value;
    }
}
