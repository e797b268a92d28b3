/*
 * Card types, each bound to a fixed PIN reference string that getPinReference returns.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum CardType {
    SMC_B("PIN.SMC"),
    HBA("PIN.CH");

    private final String pinReference;

    private CardType(String pinReference) {
        this.pinReference = pinReference;
    }

    public String getPinReference() {
        return this.pinReference;
    }
}
