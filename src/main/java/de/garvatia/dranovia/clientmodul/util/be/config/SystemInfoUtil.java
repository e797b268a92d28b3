/*
 * Gathers two facts about the host. The first is a hardware fingerprint string built from OSHI's
 * computer system, processor and baseboard data. The second is the application data directory,
 * resolved from the CLIENTMODUL_DATA environment variable or the user's home directory, joined
 * with a folder name packaged in build.properties.
 */
package de.garvatia.dranovia.clientmodul.util.be.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

public class SystemInfoUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SystemInfoUtil.class);

    private SystemInfoUtil() {
        // private constructor
    }

    /**
     * Values are appended in a fixed order with no separators: system manufacturer, model and
     * serial, then the processor description, then baseboard manufacturer, model and serial. The
     * result stays stable only while OSHI reports the same values.
     */
    public static String collectHwInfo() {
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hal = systemInfo.getHardware();
        ComputerSystem computerSystem = hal.getComputerSystem();
        String systemID = computerSystem.getManufacturer();
        systemID += computerSystem.getModel();
        systemID += computerSystem.getSerialNumber();
        systemID += hal.getProcessor().toString();
        Baseboard baseboard = computerSystem.getBaseboard();
        systemID += baseboard.getManufacturer();
        systemID += baseboard.getModel();
        systemID += baseboard.getSerialNumber();
        // \P{Print} matches anything outside the POSIX printable class, which covers only ASCII by
        // default. Control characters and non-ASCII letters are therefore removed.
        systemID = systemID.replaceAll("\\P{Print}", "");
        return systemID;
    }

    /**
     * CLIENTMODUL_DATA takes precedence over the user.home system property, and the result is that
     * base joined with config.folder from build.properties.
     */
    public static String collectAppDataPath() {
        String configPath = System.getenv("CLIENTMODUL_DATA");
        if(configPath == null) {
            configPath = System.getProperty("user.home");
        }

        if (configPath != null) {
            try (InputStream is = SystemInfoUtil.class.getClassLoader().getResourceAsStream("build.properties")) {
                Properties properties = new Properties();
                properties.load(is);
                String installFolder = properties.getProperty("config.folder");
                Path path = Paths.get(configPath, installFolder);
                return path.toString();
            } catch (IOException e) {
                // If reading fails, the error is only logged and the method falls through to
                // return null.
                LOG.error("build.properties could not be loaded", e);
            }
        }

        return null;
    }
}
