/*
 * Supplies the keystore and truststore password through the freedesktop Secret Service over D-Bus,
 * generating and saving one when none is found. Reading scans the "kimplus-clientmodul" collection
 * for an item whose purpose attribute matches PASSWORD_PURPOSE; writing adds such an item. Every
 * read or write opens a new, non-shared session-bus connection first.
 */
package de.garvatia.dranovia.clientmodul.core.security;

import de.garvatia.dranovia.clientmodul.util.be.common.PasswordGeneratorUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.secret.simple.SimpleCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxSecurePasswordApiServiceImpl implements SecurePasswordApiService {

    /**
     * The purpose attribute is the only key the lookup compares; label and description are not
     * checked.
     */
    public static final String PURPOSE = "purpose";
    public static final String DESCRIPTION = "Description";
    
    private static final Logger LOG = LoggerFactory.getLogger(LinuxSecurePasswordApiServiceImpl.class);
    
    private static final String ITEM_LABEL = "Key- & Truststore Passwort";
    
    private static final String PASSWORD_PURPOSE = "ks-ts-password";

    @Override
    public String getKeystorePassword() {
        // getPassword throws on read errors instead of returning null, so an existing entry is
        // never replaced because of a failed read.
        String password = getPassword();
        
        // getPassword returns null when no entry exists, so a new password is generated
        // and saved.
        if (StringUtils.isEmpty(password)) {
            password = PasswordGeneratorUtil.generatePassword(25);
            savePassword(password);
        }
        
        return password;
    }

    private void savePassword(String password) {
        LOG.info(String.format("Speichere Passwort in der Secret Service API unter dem Label '%s'", ITEM_LABEL));
        
        try {
            var collection = connectAndGetCollection();
            
            Map<String, String> attribute = new HashMap<>();
            attribute.put(DESCRIPTION, "Passwort für den Keystore und Truststore des Clientmodul");
            attribute.put(PURPOSE, PASSWORD_PURPOSE);

            // Reached only after getPassword found no item with this purpose in the same
            // collection.
            collection.createItem(ITEM_LABEL, password, attribute);
            
            LOG.info("Passwort erfolgreich in der Secret Service API gespeichert");
        } catch (IllegalArgumentException e) {
            LOG.error("Fehler beim Speichern des Passworts in der Secret Service API", e);
            
            throw new RuntimeException("Fehler beim Speichern des Passworts in der Secret Service API", e);
        }
    }

    private String getPassword() {
        try {
            var collection = connectAndGetCollection();

            LOG.debug("Versuche Passwort aus der Secret Service API zu lesen");
            
            Map<String, char[]> contents = collection.getSecrets();

            if (contents == null || contents.isEmpty()) {
                LOG.debug("Die Collection \"kimplus-clientmodul\" im Secret-Service hat keine Einträge");
                
                return null;
            }

            // The first item whose purpose matches wins; its secret comes from the same getSecrets
            // map that was iterated.
            for (String key : contents.keySet()) {
                Map<String, String> attributes = collection.getAttributes(key);
                String purpose = attributes.getOrDefault(PURPOSE, null);

                if (StringUtils.equals(purpose, PASSWORD_PURPOSE)) {
                    LOG.debug("Passwort erfolgreich aus der Secret Service API gelesen");
                    
                    char[] password = contents.get(key);
                    
                    return new String(password);
                }
            }

            LOG.debug("Passwort konnte nicht im Secret-Service gefunden werden");

            return null;
        } catch (Exception e) {
            LOG.error("Fehler beim Lesen des Passworts aus der Secret Service API", e);
            
            throw new RuntimeException("Fehler beim Lesen des Passworts aus der Secret Service API", e);
        }
    }

    private SimpleCollection connectAndGetCollection() {
        try {
            // The connection field is static, so set(null, ...) changes the connection for every
            // SimpleCollection; disconnect is called before the field is overwritten.
            SimpleCollection.disconnect();
            
            // eigene, nicht geteilte Session-Bus-Verbindung per Reflection setzen
            Field field = SimpleCollection.class.getDeclaredField("connection");
            field.setAccessible(true);

            field.set(null, DBusConnectionBuilder.forSessionBus().withShared(false).build());

            return new SimpleCollection("kimplus-clientmodul", "");
        } catch (Exception e) {
            // Reflection or D-Bus failures become an unchecked RuntimeException, which getPassword
            // wraps once more.
            throw new RuntimeException(e);
        }
    }
}
