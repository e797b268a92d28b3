/*
 * Builds the application icon set from five bundled PNGs, 16 to 256 pixels, returned in ascending
 * size order. Each image is read from the classpath through a stream that is closed once decoding
 * finishes.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.images.factories;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;

import javafx.scene.image.Image;

/**
 * Factory for return application icons.
 *
 */
@ApplicationScoped
public class ApplicationIconFactory extends BaseImageFactory{

    /**
     * Method for returning the application icons.
     *
     * @return the application icons in several sizes
     */
    public Collection<Image> getIcon() {
        // A new list is built on each call, so a caller can change it without affecting later
        // calls.
        Collection<Image> icons = new ArrayList<>();
        icons.add(loadImage("/images/application-icons/kis_16.png"));
        icons.add(loadImage("/images/application-icons/kis_32.png"));
        icons.add(loadImage("/images/application-icons/kis_64.png"));
        icons.add(loadImage("/images/application-icons/kis_128.png"));
        icons.add(loadImage("/images/application-icons/kis_256.png"));
        return icons;
    }

    private Image loadImage(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            return new Image(in);
        } catch (IOException e) {
            // Only closing the stream can throw a checked IOException here; it is rethrown
            // unchecked so getIcon needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
