/*
 * Fixed set of key types whose text form "Algorithm-Length" is split once at construction into an
 * algorithm name and a bit length. JSON uses only the text form, both for writing and for reading.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Schlüsseltyp im Format "Algorithmus-Schlüssellänge".
 */
public enum KeyType {
    RSA_3072("RSA-3072"),
    ECC_256("ECC-256");

    private final String value;
    private final String crypt;
    private final int keylength;

    KeyType(String value) {
        this.value = value;
        // For example, "RSA-3072" splits into crypt "RSA" and keylength 3072.
        String[] parts = value.split("-");
        this.crypt = parts[0];
        this.keylength = Integer.valueOf(parts[1]);
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonIgnore
    public String getCrypt() {
        return crypt;
    }

    @JsonIgnore
    public int getKeylength() {
        return keylength;
    }

    @JsonCreator
    public static KeyType fromString(String value) {
        for (KeyType keyType : values()) {
            if (keyType.value.equalsIgnoreCase(value))
                return keyType;
        }
        throw new IllegalArgumentException("Unknown key type: " + value);
    }
}
