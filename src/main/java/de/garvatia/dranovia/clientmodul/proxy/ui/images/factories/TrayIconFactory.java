package de.garvatia.dranovia.clientmodul.proxy.ui.images.factories;

import jakarta.enterprise.context.ApplicationScoped;

import java.net.URL;

/**
 * Factory for return system tray icons.
 *
 */
@ApplicationScoped
public class TrayIconFactory extends BaseImageFactory {

    /**
     * Method for returning the tray icon.
     *
     * @return URL of the tray icon resource
     */
    public URL getIcon() {
        return getGarvatiaIcon();
    }

    private URL getGarvatiaIcon() {
        return getResourceAsUrl("/images/application-icons/kis_24.png");
    }

    private URL getResourceAsUrl(String fileName) {
        // The leading "/" resolves the path from the classpath root rather than this package.
        // Returns null if the file is absent.
        return TrayIconFactory.class.getResource(fileName);
    }

}
