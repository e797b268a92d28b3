/*
 * Supplies the keystore password, which is kept in secret.dat in the application directory,
 * protected with the Windows DPAPI and stored as Base64 text. When no stored value exists, a new
 * password from PasswordGeneratorUtil.generatePassword(25) is encrypted, written and returned.
 * Otherwise the stored value is decoded and decrypted. Nothing is cached, so each
 * getKeystorePassword call reads the file again. The application directory comes from the injected
 * SystemInfoService, or from a manually built one when injection did not take place. All failures
 * reach the caller as RuntimeException.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import com.github.windpapi4j.WinDPAPI;

import de.garvatia.dranovia.clientmodul.core.config.SystemInfoService;
import de.garvatia.dranovia.clientmodul.core.config.SystemInfoServiceImpl;
import de.garvatia.dranovia.clientmodul.core.util.Base64Util;
import de.garvatia.dranovia.clientmodul.util.be.common.PasswordGeneratorUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for generating, saving and reading a random password from
 * a file in the application directory, encrypted with the Windows DPAPI.
 */
public class WindowsSecurePasswordApiServiceImpl implements SecurePasswordApiService {

    private static final Logger LOG = LoggerFactory.getLogger(WindowsSecurePasswordApiServiceImpl.class);
    /**
     * Resolved against the application directory in getSecretFile. Reads and writes both go
     * through that method, so they always use the same path.
     */
    private static final String SECRET_FILE = "secret.dat";

    @Inject
    private SystemInfoService systemInfoService;

    @Override
    public String getKeystorePassword() {
        String encryptedPassword = readEncryptedPasswordFromFile();
        String decryptedPassword;

        // A file that exists but cannot be read raises an error instead of landing here, so the
        // save below never overwrites a stored secret.
        if (StringUtils.isEmpty(encryptedPassword)) {
            // Wenn kein verschlüsseltes Passwort vorhanden ist, generiere ein neues
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Keystore-Passwort nicht gefunden, generiere neues Passwort");
            // Reached both when the file is missing (null) and when it holds zero characters, so
            // an empty file is overwritten with a new secret. Content made only of whitespace is
            // not empty and goes on to decryption instead.
            String newPassword = PasswordGeneratorUtil.generatePassword(25);
            // Saved before it is returned so the next call decrypts the same value. If saving
            // throws, the caller gets no password at all.
            savePassword(newPassword);
            decryptedPassword = newPassword;
        } else {
            // Entschlüssele das vorhandene Passwort
            LOG.debug("Entschlüssele Passwort aus der Datei {}", SECRET_FILE);
            decryptedPassword = decryptPassword(encryptedPassword);
            // A decryption that fails has already thrown inside decryptPassword. This check covers
            // a DPAPI call that succeeds but yields zero bytes.
            if (StringUtils.isEmpty(decryptedPassword)) {
                LOG.error("Das entschlüsselte Passwort ist leer. Möglicherweise ist die Datei beschädigt.");
                throw new RuntimeException("Fehler beim Entschlüsseln des Passworts");
            }
            LOG.debug("Passwort erfolgreich entschlüsselt");
        }

        return decryptedPassword;
    }

    private void savePassword(String password) {
        try {
            LOG.debug("Speichere verschlüsseltes Passwort in der Datei {}", SECRET_FILE);
            String encryptedPassword = encryptPassword(password);
            File secretFile = getSecretFile();
            // Replaces any earlier content of the file with the Base64 text.
            FileUtils.writeStringToFile(secretFile, encryptedPassword, StandardCharsets.UTF_8);
            LOG.debug("Passwort erfolgreich in der Datei {} gespeichert", SECRET_FILE);
        } catch (Exception e) {
            LOG.error("Fehler beim Speichern des Passworts: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null if the file is missing. Read errors are logged without a stack trace and
     * rethrown.
     */
    private String readEncryptedPasswordFromFile() {
        try {
            LOG.debug("Lese verschlüsseltes Passwort aus der Datei {}", SECRET_FILE);
            File pwfile = getSecretFile();
            if (pwfile.exists()) {
                LOG.debug("Datei {} gefunden, lese Inhalt", SECRET_FILE);
                return FileUtils.readFileToString(pwfile, StandardCharsets.UTF_8);
            }
            LOG.debug("Datei {} nicht gefunden", SECRET_FILE);
            return null;
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen des Passworts aus der Datei: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private File getSecretFile() {
        // The application directory plus SECRET_FILE.
        Path pwFilePath = Paths.get(getSystemInfoService().getApplicationDirectory(), SECRET_FILE);
        return pwFilePath.toFile();
    }

    private String decryptPassword(String encryptedPassword) {
        try {
            // CRYPTPROTECT_UI_FORBIDDEN stops DPAPI from showing any prompt, so a case that would
            // need user interaction fails with an exception instead.
            WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
            // Reverses encryptPassword step by step: the Base64 text is decoded to the DPAPI blob,
            // and the unprotected bytes are read as UTF-8.
            byte[] cipherTextBytes = Base64Util.decode(encryptedPassword);
            byte[] clearTextBytes = winDPAPI.unprotectData(cipherTextBytes);
            return new String(clearTextBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("Fehler beim Entschlüsseln des Passworts: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private String encryptPassword(String password) {
        try {
            WinDPAPI winDPAPI = WinDPAPI.newInstance(WinDPAPI.CryptProtectFlag.CRYPTPROTECT_UI_FORBIDDEN);
            // UTF-8 is used on both sides, so encrypting and then decrypting returns the same
            // string.
            byte[] clearTextBytes = password.getBytes(StandardCharsets.UTF_8);
            byte[] cipherTextBytes = winDPAPI.protectData(clearTextBytes);
            return Base64Util.encodeToString(cipherTextBytes);
        } catch (Exception e) {
            LOG.error("Fehler beim Verschlüsseln des Passworts: {}", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    private SystemInfoService getSystemInfoService() {
        // Fallback for when field injection did not happen, for example an instance created with
        // new. collectInformation is called before use, and the instance is stored in the field so
        // later calls reuse it.
        if (systemInfoService == null) {
            LOG.debug("SystemInfoService ist null, versuche manuell zu injizieren");
            try {
                systemInfoService = new SystemInfoServiceImpl();
                ((SystemInfoServiceImpl) systemInfoService).collectInformation();
                LOG.debug("SystemInfoService manuell injiziert");
            } catch (Exception e) {
                LOG.error("Fehler beim manuellen Injizieren des SystemInfoService: {}", e.getMessage(), e);
                throw new RuntimeException(e);
            }
        }
        return systemInfoService;
    }
}
