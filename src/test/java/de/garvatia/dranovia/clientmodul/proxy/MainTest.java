/*
 * Starts Main in a separate JVM with a fresh data directory and no display, then checks that the
 * child opens its HTTP port within about a minute. The test writes a properties file with a free
 * port for each port key and hands its directory to the child through CLIENTMODUL_DATA. The
 * child's output goes to out.log for diagnosis. The child is destroyed whether the check passes or
 * fails.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvatia.dranovia.clientmodul.TestProgram;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MainTest {

    /** The restart starts the launcher; without a display it must start the program headless, with its REST server. */
    @Test
    void launcherStartsHeadlessWithoutDisplay() throws Exception {
        Path home = Path.of("target", "launcher-home").toAbsolutePath();
        // The properties file must sit in kimCm under the directory that CLIENTMODUL_DATA names
        // for the child.
        Files.createDirectories(home.resolve("kimCm"));
        Properties settings = new Properties();
        // Each key gets its own free port, so the child binds nothing that a running program
        // already holds.
        for (String key : TestProgram.PORT_KEYS) {
            settings.setProperty(key, String.valueOf(TestProgram.freePort()));
        }
        try (OutputStream out = Files.newOutputStream(home.resolve("kimCm/cm.properties"))) {
            settings.store(out, null);
        }
        // The child runs on the same Java binary and classpath as the test, so the test classes
        // are visible to it as well.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile());
        // Both variables are removed so the child finds neither an X11 nor a Wayland display.
        builder.environment().remove("DISPLAY");
        builder.environment().remove("WAYLAND_DISPLAY");
        builder.environment().put("CLIENTMODUL_DATA", home.toString());
        Process process = builder.start();
        try {
            int port = Integer.parseInt(settings.getProperty("clientmodul.webserver.http.port"));
            assertTrue(answers(process, port), "no REST server; see " + home.resolve("out.log"));
        } finally {
            // The test waits up to 30 s for the child to end after destroy, so its ports and
            // out.log are released.
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static boolean answers(Process process, int port) throws InterruptedException {
        // The loop makes at most 120 attempts 500 ms apart, about 60 s in all. It stops early if
        // the child exits, so a crashed launcher fails at once. A successful connect returns
        // without sleeping.
        for (int i = 0; i < 120 && process.isAlive(); i++) {
            try {
                new Socket("localhost", port).close();
                return true;
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        return false;
    }
}
