package de.garvatia.dranovia.clientmodul.proxy.ui.images.factories;

import de.garvatia.dranovia.clientmodul.proxy.ui.images.GarvatiaLoadingComponent;

import jakarta.enterprise.context.ApplicationScoped;

import javafx.scene.shape.SVGPath;

/**
 * Factory for return loading component.
 *
 */
@ApplicationScoped
public class LoadingComponentFactory extends BaseImageFactory {

    /**
     * Method for returning the loading component.
     *
     * @return Component for custom loading spinner
     */
    public SVGPath getComponent() {
        // Returns a new instance on every call, so each caller gets its own node for its scene
        // graph.
        return new GarvatiaLoadingComponent();
    }
}
