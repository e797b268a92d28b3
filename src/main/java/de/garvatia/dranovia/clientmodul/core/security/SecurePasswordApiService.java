/*
 * Single-method contract that supplies the keystore password as a String.
 */
package de.garvatia.dranovia.clientmodul.core.security;

public interface SecurePasswordApiService {
    String getKeystorePassword();
}
