/*
 * Builds random passwords by drawing each character independently and uniformly from one pool of
 * 76 characters: 26 upper-case letters, 26 lower-case letters, 10 digits and 14 symbols. The
 * random source is a static field shared by all callers. setRandom swaps it process-wide, and
 * reset restores the instance from SecureRandomUtil. Because each character is drawn on its own, a
 * password is not guaranteed to contain every character class.
 */
package de.garvatia.dranovia.clientmodul.util.be.common;

import java.security.SecureRandom;

public class PasswordGeneratorUtil {

    private static final String SYMBOL = "-/.^&*_!@%=+>)";
    private static final String CAPLETTER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String SMALLLETTER = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUMBERS = "0123456789";
    private static final String CHARSOURCE = CAPLETTER + SMALLLETTER + NUMBERS + SYMBOL;

    private static SecureRandom random = SecureRandomUtil.newInstance();

    public static String generatePassword() {
        return generatePassword(15);
    }

    public static String generatePassword(int length) {
        // A zero or negative length is rejected before the array is allocated; a negative size
        // would otherwise fail with NegativeArraySizeException.
        if (length <= 0) {
            throw new IllegalArgumentException("Password length must be greater than zero.");
        }
        char[] password = new char[length];
        for (int i = 0; i < length; i++) {
            // nextInt(76) yields 0 to 75, so every draw is a valid index into CHARSOURCE.
            password[i] = CHARSOURCE.charAt(random.nextInt(CHARSOURCE.length()));
        }
        return new String(password);
    }

    /**
     * Affects every later call in the process; passing null makes generatePassword throw
     * NullPointerException.
     */
    public static void setRandom(SecureRandom random) {
        PasswordGeneratorUtil.random = random;
    }

    public static void reset() {
        PasswordGeneratorUtil.random = SecureRandomUtil.newInstance();
    }
}
