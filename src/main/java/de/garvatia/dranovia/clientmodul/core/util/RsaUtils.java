/*
 * Checks the key size of RSA certificates: only a 3072-bit modulus is accepted, and other sizes
 * throw InvalidKeySizeException. Keys that are not RSA pass without any check.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.util.be.common.InvalidKeySizeException;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class RsaUtils {

    public static void checkIfIsRSAAndContainsValidKeySize(X509Certificate certificate) {
        if (certificate.getPublicKey() instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
            // The size is the modulus bit length, so a 3072-bit key gives 3072, while a 2048-bit
            // or 4096-bit key is rejected.
            int keySize = rsaPublicKey.getModulus().bitLength();
            if (keySize != 3072) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "RSA-{} wird nicht unterstützt", keySize);
                throw new InvalidKeySizeException(keySize);
            }
            LogTool.logOperation(LogTool.LogSeverity.INFO, "RSA-{} wird unterstützt", keySize);
        }
    }

    public static boolean isRsaCertificate(X509Certificate cert) {
        return "RSA".equalsIgnoreCase(cert.getPublicKey().getAlgorithm());
    }
}
