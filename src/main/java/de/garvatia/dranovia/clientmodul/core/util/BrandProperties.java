/*
 * Loads branding and version strings from build.properties on the classpath once, in the
 * constructor, and serves them unchanged through plain getters. As an application-scoped bean, one
 * instance is shared, so the values stay fixed for the application's lifetime.
 */
package de.garvatia.dranovia.clientmodul.core.util;

import de.garvatia.dranovia.clientmodul.util.be.config.SystemInfoUtil;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All values are read once in the constructor; a key missing from build.properties leaves its
 * getter returning null.
 */
@ApplicationScoped
public class BrandProperties {
    private static final Logger LOG = LoggerFactory.getLogger(BrandProperties.class);
    private String cmUiTitle;
    private String cmVersion;
    private String ptVersion;
    private String trayIconName;
    private String cmProductVersion;

    public BrandProperties(){
        InputStream is = null;
        try {
            is = SystemInfoUtil.class.getClassLoader().getResourceAsStream("build.properties");
            Properties properties = new Properties();
            properties.load(is);
            cmUiTitle = properties.getProperty("ui.title");
            cmVersion = properties.getProperty("build.version");
            ptVersion = properties.getProperty("cm.pt.version");
            trayIconName = properties.getProperty("tray.icon.name");
            cmProductVersion = properties.getProperty("cm.produktversion");
        } catch (IOException e){
            // An IOException is only logged, so all getters then return null instead of
            // construction failing.
            LOG.error("build.properties could not be loaded", e);
        } finally {
            // getResourceAsStream returns null when the resource is absent, so close is only
            // called on a stream that was actually opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failed close is only a warning, since all values were already read by
                    // then.
                    LOG.warn("build.properties stream could not be closed", e);
                }
            }
        }
    }

    public String getCmUiTitle() {
        return cmUiTitle;
    }

    public String getCmVersion() {
        return cmVersion;
    }

    public String getTrayIconName(){
        return trayIconName;
    }

    public String getPtVersion() {
        return ptVersion;
    }

    public String getCmProductVersion(){
        return cmProductVersion;
    }
}
