/*
 * Application-scoped CDI bean that runs the desktop startup when a Stage event qualified with
 * @Startup is fired. It registers three bundled fonts, asks the SystemTrayController to build the
 * tray, then starts every AutostartService bean from highest to lowest priority. stop shuts the
 * same services down in the opposite order. A CMException from one service is shown as an alert
 * and does not keep the remaining services from starting.
 */
package de.garvatia.dranovia.clientmodul.proxy;

import de.garvatia.dranovia.clientmodul.core.exception.CMErrorKey;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MessageAlert;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Comparator;

import javafx.scene.control.Alert;
import javafx.scene.text.Font;
import javafx.stage.Stage;

@ApplicationScoped
public class BootupService {

    @Inject
    private SystemTrayController trayController;

    @Inject @Any
    private Instance<AutostartService> autostartServices;

    public void boot(@Observes @Startup Stage stage) {

        loadFont("/fonts/SourceSansPro-Regular.ttf");
        loadFont("/fonts/SourceSansPro-Bold.ttf");
        loadFont("/fonts/SourceSansPro-It.ttf");

        trayController.createSystemTray();

            autostartServices.stream()
                .sorted(Comparator.comparing(AutostartService::getPriority).reversed())
                .forEach(this::startAutoService);
    }

    /**
     * Font.loadFont registers the font family with JavaFX; the size 10 only applies to the
     * returned Font, which is not kept. The stream is closed by try-with-resources, and an
     * IOException on close becomes an UncheckedIOException.
     */
    private void loadFont(String path) {
        try (InputStream in = getClass().getResourceAsStream(path)) {
            Font.loadFont(in, 10);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void startAutoService(AutostartService autostartService) {
        try {
            autostartService.start();
        }
        catch (CMException e) {

            // REST_STARTUP_ERROR gets a fixed error text asking the user to check network settings
            // and restart. Any other key shows the exception message as a warning.
            if(e.getCmErrorKey().equals(CMErrorKey.REST_STARTUP_ERROR)) {
                new MessageAlert().showMessage(Alert.AlertType.ERROR,  "Der REST Service des Clientmoduls konnte nicht gestartet werden. Bitte überprüfen Sie die Netzwerkeinstellungen und starten Sie das Clientmodul neu.");
            }
            else {
                new MessageAlert().showMessage(Alert.AlertType.WARNING, e.getMessage());
            }
        }
    }

    public void stop() {

         autostartServices.stream()
                .sorted(Comparator.comparing(AutostartService::getPriority))
                .forEach(AutostartService::stop);
    }
}
