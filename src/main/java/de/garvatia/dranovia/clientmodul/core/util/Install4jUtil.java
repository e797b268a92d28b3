/*
 * Starts the install4j update client under either the application launcher ID or the service
 * launcher ID. The ID is kept in a static field that setRunAsApplication and setRunAsService
 * switch; it starts as the application ID. startUpdateClient collects JVM arguments and hands them
 * to the launcher: an optional trust store, updater logging and a revocation-check property. The
 * callback logs the updater's exit code when it ends.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import com.install4j.api.launcher.ApplicationLauncher;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Install4jUtil {
    private static final String APPLICATION_ID = "1706";
    private static final String SERVICE_ID = "1776";
    private static String currentApplicationId = APPLICATION_ID;

    private Install4jUtil(){

    }

    public static void setRunAsApplication() {
        currentApplicationId = APPLICATION_ID;
    }

    public static void setRunAsService() {
        currentApplicationId = SERVICE_ID;
    }

    public static void startUpdateClient(boolean devtoolsKeystore) throws IOException {

        List<String> parameter = new ArrayList<>();
        if (devtoolsKeystore) {
            // If the bundled trust store cannot be loaded or written, the exception is only logged
            // and the update goes on without trust store arguments. Both arguments are added only
            // after the store succeeds, so neither of them is added.
            try {
                // Mitgelieferten Truststore in eine temporäre Datei kopieren und dem Updater übergeben
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = Install4jUtil.class.getClassLoader().getResourceAsStream("devtools-truststore.p12")) {
                    keyStore.load(in, "123456".toCharArray());
                }
                // The loaded store is written to the temporary file under a fresh random password,
                // which is passed to the updater with the file path.
                String password = UUID.randomUUID().toString();
                File tmpfile = File.createTempFile("kimplus", "truststore");
                try (FileOutputStream fos = new FileOutputStream(tmpfile, false)) {
                    keyStore.store(fos, password.toCharArray());
                }
                parameter.add("-Djavax.net.ssl.trustStore=\"" + tmpfile.getAbsolutePath() + "\"");
                parameter.add("-Djavax.net.ssl.trustStorePassword=" + password);
            } catch (Exception e) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Update wird ohne extra Truststore versucht");
            }
        }
        // Logging des Updaters wird immer aktiviert
        parameter.add("-Dinstall4j.debug=true");
        parameter.add("-Dinstall4j.log=" + System.getProperty("user.home") + "/kimCm/log/updater.log");
        parameter.add("-Dcom.sun.net.ssl.checkRevocation=false");
        ApplicationLauncher.launchApplication(currentApplicationId, parameter.toArray(String[]::new), false, new ApplicationLauncher.Callback() {
            public void exited(int exitValue) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Updateclient wurde mit Code {} beendet", exitValue);
            }

            public void prepareShutdown() {
            }
        });
    }

}
