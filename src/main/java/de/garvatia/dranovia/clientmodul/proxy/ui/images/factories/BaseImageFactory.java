package de.garvatia.dranovia.clientmodul.proxy.ui.images.factories;

import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;

import jakarta.inject.Inject;

/**
 * Base image factory.
 */
public abstract class BaseImageFactory {

    /**
     * Brand properties.
     **/
    @Inject
    protected BrandProperties brandProperties;

}
