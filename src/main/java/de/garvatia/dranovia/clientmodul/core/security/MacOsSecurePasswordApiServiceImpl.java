/*
 * Supplies the keystore password from the macOS default keychain through JNA bindings to the
 * Security and CoreFoundation frameworks, generating and storing a password when the lookup finds
 * none. Entries are identified by the pair of SERVICE_NAME and account name. The native libraries
 * are loaded on first use and cached in fields, and native buffers and item references returned by
 * a lookup are released after each call.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import de.garvatia.dranovia.clientmodul.util.be.common.PasswordGeneratorUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:TypeName")
public class MacOsSecurePasswordApiServiceImpl implements SecurePasswordApiService {

    private static final Logger LOG = LoggerFactory.getLogger(MacOsSecurePasswordApiServiceImpl.class);
    
    private static final String SERVICE_NAME = "kimplus-clientmodul";
    private static final String KEYSTORE_ACCOUNT_NAME = "keystore-password";

    /**
     * Stay null until the first keychain call, when getSecurityLibrary and getCoreFoundation load
     * and cache them.
     */
    private SecurityLibrary securityLibrary = null;
    private CoreFoundation coreFoundation = null;

    @Override
    public String getKeystorePassword() {
        LOG.debug("Versuche Keystore-Passwort aus der Keychain abzurufen");
        
        String password = retrievePassword(KEYSTORE_ACCOUNT_NAME);

        if (StringUtils.isEmpty(password)) {
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Keystore-Passwort nicht gefunden, generiere neues Passwort");
            password = PasswordGeneratorUtil.generatePassword(25);
            storePassword(KEYSTORE_ACCOUNT_NAME, password);
        }

        return password;
    }

    private void storePassword(String accountName, String password) {
        // The native API takes a length with each string; String.length() equals the byte count
        // here because both names are ASCII, while the password length is taken from its UTF-8
        // bytes.
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        // A one-element array serves as an out-parameter and receives the reference of the created
        // item.
        Pointer[] itemRef = new Pointer[1];

        int result = getSecurityLibrary().SecKeychainAddGenericPassword(
                null,
                SERVICE_NAME.length(),
                SERVICE_NAME,
                accountName.length(),
                accountName,
                passwordBytes.length,
                passwordBytes,
                itemRef
        );

        // Any non-zero status aborts with the numeric code in the message, so no password is
        // returned that was not stored.
        if (result != 0) {
            throw new RuntimeException("Fehler beim Speichern im Keychain: " + result);
        }

        // Released only when the call filled it, because CFRelease must not be called with null.
        if (itemRef[0] != null) {
            getCoreFoundation().CFRelease(itemRef[0]);
        }
    }

    private String retrievePassword(String accountName) {
        LOG.debug("Versuche Passwort für Account '{}' aus der Keychain abzurufen", accountName);
        
        // One-element arrays receive the length, the data buffer and the item reference from the
        // native call.
        int[] passwordLength = new int[1];
        Pointer[] passwordData = new Pointer[1];
        Pointer[] itemRef = new Pointer[1];

        int result = getSecurityLibrary().SecKeychainFindGenericPassword(
                null,
                SERVICE_NAME.length(),
                SERVICE_NAME,
                accountName.length(),
                accountName,
                passwordLength,
                passwordData,
                itemRef
        );

        if (result == -25300) { // errSecItemNotFound
            LOG.debug("Es ist noch kein Eintrag in der Keychain vorhanden");
            
            return null;
        }
        // Every other non-zero status throws, so a denied or failed keychain access never leads to
        // a new password being generated.
        if (result != 0) {
            LOG.error("Fehler beim Abrufen des Passworts aus der Keychain: {}", result);
            
            throw new RuntimeException("Fehler beim Abrufen aus dem Keychain: " + result);
        }

        try {
            LOG.debug("Passwort erfolgreich aus der Keychain abgerufen");
            
            // Copies exactly the returned number of bytes from native memory and decodes them as
            // UTF-8, matching the encoding storePassword used.
            byte[] passwordBytes = passwordData[0].getByteArray(0, passwordLength[0]);
            
            return new String(passwordBytes, StandardCharsets.UTF_8);
        } finally {
            // Runs even if copying fails; both out-parameters are set at this point because only a
            // successful lookup gets here.
            getSecurityLibrary().SecKeychainItemFreeContent(null, passwordData[0]);
            getCoreFoundation().CFRelease(itemRef[0]);
        }
    }

    private SecurityLibrary getSecurityLibrary() {
        if (securityLibrary == null) {
            // Native.load binds the framework to the interface by method name, so each interface
            // method must match a native symbol exactly.
            securityLibrary = Native.load("Security", SecurityLibrary.class);
        }

        return securityLibrary;
    }

    private CoreFoundation getCoreFoundation() {
        if (coreFoundation == null) {
            coreFoundation = Native.load("CoreFoundation", CoreFoundation.class);
        }

        return coreFoundation;
    }

    /**
     * Declares only the three keychain functions used here, with parameters in native order;
     * arrays act as out-parameters.
     */
    public interface SecurityLibrary extends Library {

        int SecKeychainAddGenericPassword(
                Pointer keychain,
                int serviceNameLength,
                String serviceName,
                int accountNameLength,
                String accountName,
                int passwordLength,
                byte[] passwordData,
                Pointer[] itemRef
        );

        int SecKeychainFindGenericPassword(
                Pointer keychain,
                int serviceNameLength,
                String serviceName,
                int accountNameLength,
                String accountName,
                int[] passwordLength,
                Pointer[] passwordData,
                Pointer[] itemRef
        );

        int SecKeychainItemFreeContent(
                Pointer attrList,
                Pointer data
        );
    }

    public interface CoreFoundation extends Library {
        void CFRelease(Pointer cf);
    }
}
