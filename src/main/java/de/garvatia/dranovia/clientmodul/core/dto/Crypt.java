/*
 * Key algorithm families; IssuerAndSerial defaults to ECC when none is given.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

public enum Crypt {
    RSA,
    ECC
}
