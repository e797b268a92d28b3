/*
 * Describes one key- or truststore entry for output. valueOf derives a display alias, an entry
 * type and the subject principal from a store alias and an optional certificate. valueOfExtended
 * builds on it and adds key algorithm, key size and expiry. Null fields are left out of JSON, and
 * equality looks only at alias and type.
 */
package de.garvatia.dranovia.clientmodul.core.config.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.garvatia.dranovia.clientmodul.core.tls.StoreAliasUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informationen über einen Key-/Truststore Eintrag.
 */
@Schema(name = "StoreEntry", description = "Informative Beschreibung zu einem Eintrag im Key-/Truststore")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoreEntry {

    private static final Logger LOG = LoggerFactory.getLogger(StoreEntry.class);
    /**
     * Used as output name in place of the "EC" algorithm name, so EC keys show up as ECC-256, not
     * EC-256.
     */
    private static final String ECC = "ECC";
    private static final String EC = "EC";
    private static final String RSA = "RSA";

    @Schema(description = "Bezeichnung des Eintrags im Store")
    private String alias;
    @Schema(description = "Principal des Zertifikats")
    private String principal;
    @Schema(description = "Typ des Eintrags im Store (Zertifikat oder Credentials)")
    private Type type;
    @Schema(description = "Algorithmus und Schlüssellänge des Zertifikats, z.B. RSA-2048, ECC-256")
    private String keyType;
    @Schema(description = "Ablaufdatum des Zertifikats im Format yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private String validTo;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) { this.alias = alias; }

    public String getPrincipal() { return principal; }

    public void setPrincipal(String principal) { this.principal = principal; }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public String getKeyType() { return keyType; }

    public void setKeyType(String keyType) { this.keyType = keyType; }

    public String getValidTo() { return validTo; }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public enum Type {
        pass,
        cert
    }

    public static StoreEntry valueOf(String alias, X509Certificate cert) {
        StoreEntry entry = new StoreEntry();
        // The alias is shortened before it is stored, while the type check below uses the
        // unshortened store alias.
        entry.setAlias(extractAlias(alias));
        // Aliases that StoreAliasUtil reports as username or password aliases become pass entries;
        // all others become cert, whether or not a certificate is given.
        if (StoreAliasUtil.isUsernameAlias(alias) || StoreAliasUtil.isPasswordAlias(alias)) {
            entry.setType(Type.pass);
        }
        else {
            entry.setType(Type.cert);
        }
        // Without a certificate, principal stays null and is therefore omitted from JSON.
        if (cert != null) {
            entry.setPrincipal(cert.getSubjectX500Principal().toString());
        }
        return entry;
    }

    /**
     * extended version of valueOf()
     * examines certificate (if available) regarding
     * - valid to date
     * - sign key algorithm + length
     */
    public static StoreEntry valueOfExtended(String alias, X509Certificate cert) {
        StoreEntry entry = valueOf(alias, cert);
        if (cert != null) {
            try {
                String algorithm = cert.getPublicKey().getAlgorithm();
                String algoForOutput = EC.equalsIgnoreCase(algorithm) ? ECC : algorithm;
                // -1 marks an unknown size; only RSA and EC keys overwrite it, so a key of any
                // other algorithm gets no keyType.
                int size = -1;
                try {
                    if (RSA.equalsIgnoreCase(algorithm) && cert.getPublicKey() instanceof RSAPublicKey) {
                        RSAPublicKey rsa = (RSAPublicKey)cert.getPublicKey();
                        // The RSA size is the modulus bit length, so a 3072-bit key yields
                        // "RSA-3072".
                        size = rsa.getModulus().bitLength();
                    }
                    else if (EC.equalsIgnoreCase(algorithm) && cert.getPublicKey() instanceof ECPublicKey) {
                        ECPublicKey ec = (ECPublicKey) cert.getPublicKey();
                        // The EC size is the field size of the curve, so a 256-bit curve gives
                        // "ECC-256".
                        size = ec.getParams().getCurve().getField().getFieldSize();
                    }
                }
                catch (Exception e) {
                    // A failure while sizing only drops keyType; validTo below is still filled.
                    LOG.warn(e.getMessage(), e);
                }
                if (size > 0) {
                    entry.setKeyType(algoForOutput + "-" + size);
                }
                // The expiry instant is written as ISO-8601 text in UTC.
                entry.setValidTo(cert.getNotAfter().toInstant().toString());
            }
            catch (Exception e) {
                // After a failure here the entry keeps whatever was already set and is still
                // returned instead of the exception.
                LOG.warn(e.getMessage(), e);
            }
        }
        return entry;
    }

    private static String extractAlias(String alias) {
        // Everything from the last underscore on is cut, so "server_key_1" becomes "server_key";
        // an alias without an underscore, or null, is returned unchanged.
        if (StringUtils.countMatches(alias, '_') >= 1) {
            return alias.substring(0, alias.lastIndexOf('_'));
        }
        else {
            return alias;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoreEntry that = (StoreEntry) o;
        // Principal, keyType and validTo are ignored, so two entries with the same alias and type
        // are equal and share a hash code even if their certificates differ.
        return Objects.equals(alias, that.alias) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alias, type);
    }
}
