/*
 * Creates EC and RSA key pairs through a newly constructed Bouncy Castle provider and seeds each
 * generator from the shared SecureRandom of SecureRandomUtil. The no-argument variants delegate to
 * the curve-named or sized variants with the defaults declared here. Any checked failure, such as
 * an unknown curve name or a key size the provider refuses, is rethrown as a RuntimeException with
 * the cause attached.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeyPairGeneratorUtil {

    public static final String DEFAULT_EC_CURVE = "secp256r1";

    public static final int DEFAULT_RSA_KEYSIZE = 2048;

    private KeyPairGeneratorUtil() {

    }

    public static KeyPair generateEcKeyPair() {
        return generateEcKeyPair(DEFAULT_EC_CURVE);
    }

    public static KeyPair generateEcKeyPair(String curve) {
        try {
            // The provider object is passed in directly, so it does not have to be registered with
            // java.security.Security first.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
            // The provider resolves the curve name; a name it does not know fails here with
            // InvalidAlgorithmParameterException, which the catch below wraps.
            generator.initialize(new ECGenParameterSpec(curve), SecureRandomUtil.newInstance());
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("Error generating key pair", e);
        }
    }

    public static KeyPair generateRsaKeyPair() {
        return generateRsaKeyPair(DEFAULT_RSA_KEYSIZE);
    }

    public static KeyPair generateRsaKeyPair(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", new BouncyCastleProvider());
            // The key size is a bit length, such as 2048 for the default, and the provider decides
            // which sizes it accepts.
            generator.initialize(keySize, SecureRandomUtil.newInstance());
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("Error generating key pair", e);
        }
    }

}
