/*
 * Enumerates KIM error codes, and each constant holds its code text, such as "4001" or "X1000".
 * fromCode maps text back to a constant and falls back to UNKNOWN.
 */
package de.garvatia.dranovia.clientmodul.core.mail.model.header;

import java.util.Arrays;
import java.util.Objects;

/**
 * Definiert die Fehlercodes für KIM Fehlermeldungen.
 */
public enum KimMailErrorCode {

    CODE_4001("4001"),
    CODE_4002("4002"),
    CODE_4003("4003"),
    CODE_4004("4004"),
    CODE_4005("4005"),
    CODE_4006("4006"),
    CODE_4007("4007"),
    CODE_4008("4008"),
    CODE_4009("4009"),
    CODE_4010("4010"),
    CODE_4011("4011"),
    CODE_4012("4012"),
    CODE_4013("4013"),
    CODE_4014("4014"),
    CODE_4015("4015"),
    CODE_4016("4016"),
    CODE_4017("4017"),
    CODE_4018("4018"),
    CODE_4020("4020"),
    CODE_X1000("X1000"),
    CODE_X1010("X1010"),
    CODE_X4012("X4012"),
    CODE_X101("X101"),
    CODE_X102("X102"),
    CODE_X103("X103"),
    UNKNOWN("X");

    private final String errorCode;

    KimMailErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Scans all constants with Objects.equals, so null or an undeclared code such as "4019"
     * returns UNKNOWN, while "X" matches UNKNOWN directly. The codes are distinct, so findAny has
     * at most one hit.
     */
    public static KimMailErrorCode fromCode(String errorCode) {
        return Arrays.stream(values())
                .filter(code -> Objects.equals(errorCode, code.getErrorCode()))
                .findAny()
                .orElse(UNKNOWN);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
