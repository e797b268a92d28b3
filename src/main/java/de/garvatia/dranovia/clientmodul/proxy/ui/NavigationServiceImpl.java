/*
 * Holds the application's single window and its content area in shared state. The stage arrives
 * through a startup event, and the pane and layout callback arrive through setMainPane and
 * setMainContentAdjustment. An OpenSettingsMenuEvent builds a scene from main.fxml with its
 * stylesheet, title and icon, then raises the window; refresh rebuilds the scene the same way and
 * then shows a given page. Page changes go through setMainContent, which records the page as the
 * current menu selection before showing it.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.util.BrandProperties;
import de.garvatia.dranovia.clientmodul.proxy.Startup;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.FXMLHelper;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MenuSelectionService;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.ApplicationIconFactory;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.deltaspike.core.api.provider.BeanProvider;

@ApplicationScoped
public class NavigationServiceImpl implements NavigationService {

    @Inject
    private BrandProperties brandProperties;
    @Inject
    private ApplicationIconFactory applicationIconFactory;
    @Inject
    private CmConfigService cmConfigService;

    private Stage stage;
    private Pane mainPane;
    private Consumer<Node> nodeConsumer;

    @Override
    public void setMainPane(Pane mainPane) {
        this.mainPane = mainPane;
    }

    /**
     * Requires setMainPane and setMainContentAdjustment to have run, or the null pane or callback
     * fails; the layout callback is applied before the node replaces all children of the pane.
     */
    @Override
    public void setMainContent(Node node) {
        MenuSelectionService.setSelectedController(node);
        nodeConsumer.accept(node);
        mainPane.getChildren().setAll(node);
    }

    @Override
    public void setMainContentAdjustment(Consumer<Node> nodeConsumer) {
        this.nodeConsumer = nodeConsumer;
    }

    @Override
    public void bringWindowToFront() {
        // Does nothing until the startup stage has been received; otherwise the work is queued on
        // the JavaFX thread, which stage changes require.
        if (stage != null) {
            Platform.runLater(this::internalBringWindowToFront);
        }
    }

    private void internalBringWindowToFront() {
        stage.show();
        stage.toFront();
        stage.requestFocus();
        // Turning always-on-top on and straight off lifts the window above others without leaving
        // it pinned there.
        stage.setAlwaysOnTop(true);
        stage.setAlwaysOnTop(false);
    }

    void onStartupStage(@Observes @Startup Stage stage) {
        this.stage = stage;
    }

    void onSettingsMenuEvent(@Observes final OpenSettingsMenuEvent e) {
        // Runs on the JavaFX thread because it builds a scene and changes the stage; each event
        // replaces the stage's scene with a newly loaded one.
        Platform.runLater(() -> {
            FXMLHelper fxmlHelper = BeanProvider.getContextualReference(FXMLHelper.class);
            Parent root = fxmlHelper.load(MainController.class.getResource("main.fxml"));
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
            // A title T and a version V give the window title "T - V".
            stage.setTitle(String.format("%1$s - %2$s", brandProperties.getCmUiTitle(), brandProperties.getCmVersion()));
            stage.getIcons().setAll(applicationIconFactory.getIcon());
            stage.setScene(scene);
            internalBringWindowToFront();
            if (cmConfigService.getStandardKonnektorId() == null) {
                LogTool.logOperation(LogTool.LogSeverity.INFO, "Kein Standard-Konnektor konfiguriert");
                Alert alert = new Alert(Alert.AlertType.WARNING, "", ButtonType.OK);
                alert.setTitle("Achtung");
                alert.setHeaderText("Kein Standard-Konnektor konfiguriert");
                // The alert's window is cast to Stage so it can carry the application icon.
                var alertStage = (Stage)alert.getDialogPane().getScene().getWindow();
                alertStage.getIcons().addAll(applicationIconFactory.getIcon());
                alert.showAndWait();
            }
        });
    }

    @Override
    public void refresh(Node node) {
        FXMLHelper fxmlHelper = BeanProvider.getContextualReference(FXMLHelper.class);
        MenuSelectionService.setSelectedController(node);
        Parent root = fxmlHelper.load(MainController.class.getResource("main.fxml"));
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
        stage.setTitle(String.format("%1$s - %2$s", brandProperties.getCmUiTitle(), brandProperties.getCmVersion()));
        stage.getIcons().setAll(applicationIconFactory.getIcon());
        stage.setScene(scene);
        setMainContent(node);
    }
}
