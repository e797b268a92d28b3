/*
 * Loads an FXML resource whose controllers come from CDI, so they receive injection like any other
 * bean.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;

import org.apache.deltaspike.core.util.ExceptionUtils;

/** Loads FXML files with controllers created by CDI. */
@ApplicationScoped
public class FXMLHelper {

    @Inject private Instance<Object> instance;

    public <T> T load(URL resource) {
        var loader = new FXMLLoader(resource);
        // Each controller class the FXML names is resolved through Instance.select.
        loader.setControllerFactory(controllerClass -> instance.select(controllerClass).get());
        try {
            return loader.load();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked.
            throw ExceptionUtils.throwAsRuntimeException(e);
        }
    }
}
