/*
 * Unchecked exception whose German message names the certificate's elliptic curve as unsupported.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

public class InvalidCurveException extends RuntimeException {
    public InvalidCurveException(String curve) {
        super("Die EC-Kurve " + curve + " des Zertifikats wird nicht unterstützt");
    }
}
