/*
 * Builds and drives the side menu: a fixed set of toggle buttons, each opening one settings view
 * through the navigation service, plus one toggle button per configured Konnektor added at
 * runtime. initialize must run after the FXML fields are injected. It puts the menu area's toggle
 * buttons and all Konnektor buttons into one toggle group, so at most one stays selected. It also
 * restores the highlight from the controller last stored in MenuSelectionService. The restart
 * action runs off the FX thread and blocks both the menu and the main area behind a progress
 * indicator until the background task finishes.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.application.ApplicationStatusService;
import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.proxy.ui.NavigationService;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This controller controls the Menu in the overall UI.
 */

@Dependent
public class MenuController {

    private static final Logger LOG = LoggerFactory.getLogger(MenuController.class);

    @Inject
    private NavigationService navigationService;

    @Inject
    private DeveloperToolsConfiguration devToolsConfig;

    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private ApplicationStatusService applicationStatusService;

    @FXML
    private VBox konnektorArea;

    @FXML
    private VBox menuArea;

    @FXML
    private ToggleButton overviewButton;

    @FXML
    private ToggleButton generalButton;

    @FXML
    private ToggleButton tlsButton;

    @FXML
    private ToggleButton proxyButton;

    @FXML
    private ToggleButton devToolsButton;

    @FXML
    private ToggleButton malwareProtectionButton;

    @FXML
    private ImageView logoView;

    /**
     * Konnektor ids from the configuration in natural String order; filled by initialize and used
     * only there to build the buttons.
     */
    private List<String> konnektorsIds;

    @FXML
    void onKonnektorOverview() {
        // A click on an already selected toggle clears it, so forcing it back to selected keeps
        // the entry highlighted; each call opens a fresh view controller.
        overviewButton.setSelected(true);
        navigationService.setMainContent(new KonnektorOverviewController());
    }

    @FXML
    void onGeneralKonnektorSettings() {
        generalButton.setSelected(true);
        navigationService.setMainContent(new GeneralKonnektorSettingsController());
    }

    @FXML
    void onProxySettings() {
        proxyButton.setSelected(true);
        navigationService.setMainContent(new ProxySettingsController());
    }

    @FXML
    void onTlsSettings() {
        tlsButton.setSelected(true);
        navigationService.setMainContent(new TlsSettingsController());
    }

    @FXML
    void onMalwareProtectionSettings() {
        malwareProtectionButton.setSelected(true);
        navigationService.setMainContent(new MalwareProtectionSettingsController(Optional.empty()));
    }

    @FXML
    void onDevToolsSettings() {
        devToolsButton.setSelected(true);
        navigationService.setMainContent(new DevToolsSettingsController());
    }

    /**
     * Reports whether the developer tools entry should be offered; initialize uses the same flag
     * to show or hide that button.
     */
    @FXML
    boolean isDev() {
        return devToolsConfig.showMenu();
    }

    @FXML
    private void onRestart() {
        // The restart runs in a JavaFX Service so the FX thread stays responsive; exceptions from
        // restartApplication are only logged and the task still returns true, so the succeeded
        // handler runs and re-enables the UI in that case too.
        Service<Boolean> service = new Service<>() {
            @Override
            protected Task<Boolean> createTask() {
                return new Task<>() {

                    @Override
                    protected Boolean call() {
                        try {
                            applicationStatusService.restartApplication();
                        } catch (IOException | URISyntaxException | InterruptedException e) {
                            LOG.error("Could not restart Clientmodul", e);
                        }
                        return true;
                    }
                };
            }
        };
        ProgressIndicator statusCheckIndicator = new ProgressIndicator();
        statusCheckIndicator.setMaxWidth(50);
        statusCheckIndicator.setMaxHeight(50);
        // indicator needs to set after all other elements (ergo overlay), so it gets shown on top
        // -> no shown button might be pushed otherwise
        StackPane mainArea = (StackPane) menuArea.getParent().getChildrenUnmodifiable().stream().filter(o -> o instanceof StackPane).findFirst().get();
        mainArea.setDisable(true);
        menuArea.setDisable(true);
        mainArea.getChildren().add(statusCheckIndicator);
        // Runs on the FX thread once the task returns and undoes the indicator and both disable
        // calls.
        service.setOnSucceeded(event -> {
            mainArea.getChildren().remove(statusCheckIndicator);
            mainArea.setDisable(false);
            menuArea.setDisable(false);
        });
        service.start();
    }


    public void initialize() {
        // Sorted copy, e.g. configured ids [K2, K1] become [K1, K2], so the Konnektor buttons
        // appear in a stable order.
        konnektorsIds = cmConfigService.getKonnektorIds().stream().sorted().collect(Collectors.toList());
        // Image takes a URL string; getFileFromResource throws IllegalArgumentException if the
        // logo is not on the classpath.
        var logoImage = new Image(getFileFromResource("images/application-icons/garvatia_kim-plus_logo.png").toString());
        logoView.setImage(logoImage);
        logoView.setFitHeight(87);
        logoView.setFitWidth(75);

        // Compared with equals against each id below; a null standard marks no button.
        var standard = cmConfigService.getStandardKonnektorId();

        ToggleGroup group = new ToggleGroup();
        // Stays false when no stored controller matches a menu view type, which hands the
        // selection to the Konnektor buttons in the loop below.
        boolean setSelectedToggle = false;
        // Only direct ToggleButton children of the menu area join here; the Konnektor buttons join
        // the same group inside the loop.
        menuArea.getChildren().stream()
                .filter(c -> c instanceof ToggleButton)
                .forEach(c -> ((ToggleButton) c).setToggleGroup(group));
        devToolsButton.setVisible(devToolsConfig.showMenu());
        // Restores the highlight for the view stored before this menu was rebuilt; with nothing
        // stored the overview entry is selected by default.
        if (MenuSelectionService.getSelectedController() != null) {
            // Both the overview and the create-Konnektor view map to the overview entry.
            if (MenuSelectionService.getSelectedController() instanceof KonnektorOverviewController || MenuSelectionService.getSelectedController() instanceof CreateKonnektorSettingsController) {
                overviewButton.setSelected(true);
                setSelectedToggle = true;
            } else if (MenuSelectionService.getSelectedController() instanceof GeneralKonnektorSettingsController) {
                generalButton.setSelected(true);
                setSelectedToggle = true;
            } else if (MenuSelectionService.getSelectedController() instanceof TlsSettingsController) {
                tlsButton.setSelected(true);
                setSelectedToggle = true;
            } else if (MenuSelectionService.getSelectedController() instanceof ProxySettingsController) {
                proxyButton.setSelected(true);
                setSelectedToggle = true;
            } else if (MenuSelectionService.getSelectedController() instanceof DevToolsSettingsController) {
                devToolsButton.setSelected(true);
                setSelectedToggle = true;
            } else if (MenuSelectionService.getSelectedController() instanceof MalwareProtectionSettingsController) {
                malwareProtectionButton.setSelected(true);
                setSelectedToggle = true;
            }
        }else{
            overviewButton.setSelected(true);
        }

        // Clearing first keeps a repeated initialize from adding the Konnektor buttons twice.
        konnektorArea.getChildren().clear();
        for (String id : konnektorsIds) {
            ToggleButton button;
            if (id.equals(standard)) {
                // Example: with standard K1, ids K1 and K2 yield the labels "K1 (Standard)" and
                // "K2".
                button = new ToggleButton(id + " (Standard)");
            }
            else{
                button = new ToggleButton(id);
            }
            button.getStyleClass().add("konnektor");
            // Reached only when the stored controller matched no menu type; the cast then requires
            // it to be a KonnektorSettingsController, whose Konnektor id decides which button
            // starts selected.
            if(!setSelectedToggle && MenuSelectionService.getSelectedController() != null){
                KonnektorSettingsController controller = (KonnektorSettingsController) MenuSelectionService.getSelectedController();
                if(controller.getKonnektorIdContext().equals(id)){
                    button.setSelected(true);
                }
            }
            // Without this an underscore in a Konnektor id would be taken as a mnemonic marker
            // instead of being shown.
            button.setMnemonicParsing(false);
            // Each handler captures its own id and opens a new KonnektorSettingsController for
            // that Konnektor.
            button.setOnAction(event -> {
                button.setSelected(true);
                navigationService.setMainContent(new KonnektorSettingsController(id, Optional.empty()));
            });
            // Lets the button stretch to the full width of the Konnektor area.
            button.setMaxWidth(Double.MAX_VALUE);
            konnektorArea.getChildren().add(button);
            button.setToggleGroup(group);
        }
    }

    /**
     * Resolves a classpath resource through this class's loader and turns a missing resource into
     * an IllegalArgumentException instead of returning null.
     */
    private URL getFileFromResource(String fileName) {
        ClassLoader classLoader = getClass().getClassLoader();
        URL url = classLoader.getResource(fileName);

        if (url == null) {
            throw new IllegalArgumentException("file not found! " + fileName);
        }
        return url;
    }

}
