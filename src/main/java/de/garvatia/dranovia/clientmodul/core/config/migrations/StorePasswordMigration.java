/*
 * Re-encrypts the BouncyCastle key store and trust store files, changing them from a password
 * derived from the system identifier to the password supplied by SecurePasswordApiService. migrate
 * derives both old passwords, resolves the file paths, loads each store and passes it to
 * migrateStorePassword. That method re-protects the key entries, writes the store to a temp file
 * under the new password and replaces the original file with it. The key store is handled first.
 * Any failure ends the whole run and is logged but not rethrown, so the trust store is skipped
 * when the key store fails.
 */
package de.garvatia.dranovia.clientmodul.core.config.migrations;

import de.garvatia.dranovia.clientmodul.core.config.SystemInfoService;
import de.garvatia.dranovia.clientmodul.core.security.SecurePasswordApiService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.StoreType;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorePasswordMigration {

    private static final Logger LOG = LoggerFactory.getLogger(StorePasswordMigration.class);
    private static final String KEY_STORE_FILENAME = "keyStore";
    private static final String TRUST_STORE_FILENAME = "trustStore";
    private static final String TEMP_KEY_STORE_FILENAME = "store.temp";

    private final SecurePasswordApiService securePasswordApiService;
    private final SystemInfoService systemInfoService;

    private final Path keystorePath;
    private final Path truststorePath;

    /**
     * Leaves both paths null, so migrate falls back to the keyStore and trustStore files in the
     * application directory.
     */
    public StorePasswordMigration(final SecurePasswordApiService securePasswordApiService, final SystemInfoService systemInfoService) {
        this.securePasswordApiService = securePasswordApiService;
        this.systemInfoService = systemInfoService;

        this.keystorePath = null;
        this.truststorePath = null;
    }

    /**
     * Takes explicit store paths; a null argument still falls back to the default file for that
     * store.
     */
    public StorePasswordMigration(final SecurePasswordApiService securePasswordApiService, final SystemInfoService systemInfoService, final Path keystorePath, final Path truststorePath) {
        this.securePasswordApiService = securePasswordApiService;
        this.systemInfoService = systemInfoService;

        this.keystorePath = keystorePath;
        this.truststorePath = truststorePath;
    }

    public void migrate() {
        // The old password is the system identifier followed by the store type's identifier, so
        // the two stores have different old passwords.
        final String oldPasswordKeystore = systemInfoService.getSystemIdentifier() + StoreType.KEY_STORE.getStoreIdentifier();
        final String oldPasswordTruststore = systemInfoService.getSystemIdentifier() + StoreType.TRUST_STORE.getStoreIdentifier();

        final Path keyStorePath = keystorePath == null ? Paths.get(systemInfoService.getApplicationDirectory(), KEY_STORE_FILENAME) : keystorePath;
        final Path trustStorePath = truststorePath == null ? Paths.get(systemInfoService.getApplicationDirectory(), TRUST_STORE_FILENAME) : truststorePath;

        try {
            // load keystore with old password
            KeyStore keyStore = null;
            try (final InputStream inKS = Files.newInputStream(keyStorePath)) {
                // The BKS type needs a registered provider that supports it. Otherwise getInstance
                // throws, and the outer catch logs the failure.
                keyStore = KeyStore.getInstance("BKS"); // BouncyCastle KeyStore
                keyStore.load(inKS, oldPasswordKeystore.toCharArray());
            }

            // migrating every key entry of the keystore to a new password
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Migriere keyStore auf neues Passwort");
            migrateStorePassword(keyStore, keyStorePath, oldPasswordKeystore);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "keyStore erfolgreich auf neues Passwort migriert");

            // load truststore with old password
            KeyStore trustStore = null;
            try (final InputStream inTS = Files.newInputStream(trustStorePath)) {
                trustStore = KeyStore.getInstance("BKS"); // BouncyCastle TrustStore
                trustStore.load(inTS, oldPasswordTruststore.toCharArray());
            }

            // migrating every key entry of the truststore to a new password
            LogTool.logOperation(LogTool.LogSeverity.INFO, "Migriere trustStore auf neues Passwort");
            migrateStorePassword(trustStore, trustStorePath, oldPasswordTruststore);
            LogTool.logOperation(LogTool.LogSeverity.INFO, "trustStore erfolgreich auf neues Passwort migriert");
        } catch (final Exception e) {
            // should not throw an exception because it will always fail after the 1st time
            LOG.debug("Migration des KeyStores auf neues Passwort fehlgeschlagen, vermutlich wurde er schon migriert oder existiert nicht: {}", e.getMessage());
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Migration des KeyStores und Truststores auf neues Passwort fehlgeschlagen: " + e.getMessage());
        }
    }

    private void migrateStorePassword(final KeyStore keyStore, final Path path, final String oldPassword) throws Exception {
        // Both stores share this one temp file in the application directory. This works because
        // migrate processes the stores one after another.
        final Path tempPath = Paths.get(systemInfoService.getApplicationDirectory(), TEMP_KEY_STORE_FILENAME);
        try {

            LOG.debug("Migriere KeyStore {} auf neues Passwort", path.getFileName());

            // Schlüssel einzeln auf neues Passwort ändern
            for (String alias : Collections.list(keyStore.aliases())) {
                // Only key entries carry their own password. Trusted certificate entries are
                // skipped here and are re-protected only by storing the whole store under the new
                // password below. Each key is read with the old store password, so a key protected
                // by a different password makes getKey throw and aborts the migration.
                if (keyStore.isKeyEntry(alias)) {
                    LOG.debug("\u00c4ndere Passwort f\u00fcr Key mit Alias {}", alias);
                    keyStore.setKeyEntry(alias, keyStore.getKey(alias, oldPassword.toCharArray()), securePasswordApiService.getKeystorePassword().toCharArray(), keyStore.getCertificateChain(alias));
                }
            }

            // The store is written to the temp file before the original is touched, so a failing
            // store() leaves the original intact. The temp file is closed before it is moved. The
            // original is deleted first because FileUtils.moveFile refuses an existing target.
            try (final OutputStream os = Files.newOutputStream(tempPath)) {
                keyStore.store(os, securePasswordApiService.getKeystorePassword().toCharArray());
            }

            LOG.debug("L\u00f6sche alten KeyStore {}", path.getFileName());
            FileUtils.forceDelete(path.toFile());

            LOG.debug("Speichere migrierten KeyStore unter {}", path.getFileName());
            // If the move fails after the delete, the re-encrypted store is left at tempPath and
            // the exception reaches the catch below.
            FileUtils.moveFile(tempPath.toFile(), path.toFile());
        } catch (Exception e) {
            LOG.debug("Migration des KeyStores auf neues Passwort fehlgeschlagen, vermutlich wurde er schon migriert oder existiert nicht: {}", e.getMessage());
            // The exception is wrapped so that migrate's outer catch can log it; it does not
            // escape migrate.
            throw new RuntimeException(e);
        }
    }
}
