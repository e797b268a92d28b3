package de.garvatia.dranovia.clientmodul.util.be.common;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureRandomUtil {


    /**
     * One instance per JVM, created on first use.
     */
    private static SecureRandom instance;

    private SecureRandomUtil() {
        // private constructor
    }

    /**
     * Die Instanz wird mit getInstanceStrong() initialisiert. Dessen Verwendung kann zu Blocking Calls führen
     * und ist nur anfangs beim ersten Aufruf betroffen.
     */
    public static synchronized SecureRandom newInstance() {
        // Despite the name, every call returns the same object once it has been created.
        try {
            if(instance == null) {
                instance = SecureRandom.getInstanceStrong();
            }
            return instance;
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

}
