package de.garvatia.dranovia.clientmodul.proxy;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a URL in the desktop's default browser.
 */
public class SystemUrlBrowser {

    private static final Logger LOG = LoggerFactory.getLogger(SystemUrlBrowser.class);

    private SystemUrlBrowser() {
    }

    /**
     * Uses java.awt.Desktop where it can browse; otherwise, on Linux, xdg-open. Failures are only
     * logged, since the callers are tray menu actions.
     */
    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else if (SystemUtils.IS_OS_LINUX) {
                new ProcessBuilder("xdg-open", url).inheritIO().start();
            } else {
                LOG.error("No browser can be opened on this system for {}", url);
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("Cannot open {} in the browser", url, e);
        }
    }
}
