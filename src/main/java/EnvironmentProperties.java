/*
 * Loads the classpath resource environment.properties and exposes its fd.ip value through a lazily
 * created singleton. The first getInstance call reads the file. Later calls return the same
 * object, so the value is read only once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentProperties {

    private static final Logger LOG = LoggerFactory.getLogger(EnvironmentProperties.class);
    private static EnvironmentProperties instance;

    private String fachdienstIp;

    /**
     * If loading throws IOException, the error is logged and fachdienstIp stays null.
     */
    private EnvironmentProperties() {
        try (InputStream is = EnvironmentProperties.class.getClassLoader().getResourceAsStream("environment.properties")) {
            Properties properties = new Properties();
            properties.load(is);
            this.fachdienstIp = properties.getProperty("fd.ip");
        } catch (IOException e) {
            LOG.error("environment.properties could not be loaded", e);
        }
    }

    public static synchronized EnvironmentProperties getInstance() {
        if (instance == null) {
            instance = new EnvironmentProperties();
        }
        return instance;
    }

    public String getFachdienstIp() {
        return fachdienstIp;
    }
}
