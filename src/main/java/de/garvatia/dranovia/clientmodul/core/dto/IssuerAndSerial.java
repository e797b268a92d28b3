/*
 * Identifies a certificate by issuer name and serial string, plus an algorithm tag that defaults
 * to ECC. equals can match two serials written differently: it reads each side as hexadecimal and
 * compares that decimal form with the other side's raw string.
 */
package de.garvatia.dranovia.clientmodul.core.dto;

import java.math.BigInteger;
import java.util.Objects;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Used as key to identify a certificate.
 */
public class IssuerAndSerial {

    private X500Name issuer;
    private String   serial;

    private Crypt algorithm;

    /**
     * The two-argument form always tags the key as ECC.
     */
    public IssuerAndSerial(X500Name issuer, String serial) {
        this.algorithm = Crypt.ECC;
        this.issuer    = issuer;
        this.serial    = serial;
    }

    public IssuerAndSerial(X500Name issuer, String serial, Crypt algorithm) {
        this.issuer    = issuer;
        this.serial    = serial;
        this.algorithm = algorithm;
    }

    public String getSerial() {
        return this.serial;
    }

    public X500Name getIssuer() {
        return this.issuer;
    }

    /**
     * Gets the algorithm of the corresponding certificate.
     *
     * @return the algorithm.
     */
    public Crypt getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IssuerAndSerial that = (IssuerAndSerial) o;
        // Example with serials "1A" and "26": "1A" read as hex gives "26", which equals the other
        // side's raw string, so the objects are equal when their issuers match.
        final String decimalSerial = convertToDecimal(this.serial);
        final String thatDecimalSerial = convertToDecimal(that.serial);
        return Objects.equals(this.issuer, that.issuer) &&
               (Objects.equals(this.serial, that.serial) ||
                Objects.equals(decimalSerial, that.serial) ||
                Objects.equals(this.serial, thatDecimalSerial));
    }

    private String convertToDecimal(String serial) {
        String decimalSerial;
        try {
            // Trims before parsing. Non-hex characters throw NumberFormatException and the raw
            // serial is kept. A decimal-looking "26" is still read as hex and becomes "38".
            BigInteger bigIntDecimalSerial = new BigInteger(serial.trim(), 16);
            decimalSerial = bigIntDecimalSerial.toString();
        } catch (NumberFormatException e) {
            decimalSerial = serial;
        }
        return decimalSerial;
    }

    /**
     * Uses only the issuer, since equals may match serials written differently and ignores
     * the algorithm.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.issuer);
    }

}
