/*
 * Sets up the main window's content area when its layout is loaded. It hands the anchor pane and a
 * fill-the-pane layout callback to the navigation service, then picks which settings page to show
 * from the selection kept in MenuSelectionService. A stored overview or creation page leads back
 * to the overview, while most other page types are rebuilt as fresh instances; with no stored
 * selection the overview is shown.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui;

import de.garvatia.dranovia.clientmodul.proxy.ui.component.CreateKonnektorSettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.DevToolsSettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.GeneralKonnektorSettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.KonnektorOverviewController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.KonnektorSettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MalwareProtectionSettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MenuSelectionService;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.ProxySettingsController;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.TlsSettingsController;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

@Dependent
public class MainController {
    /**
     * Zero distance from each pane edge, used for all four anchors.
     */
    private static final double MAIN_PANE_PADDING = 0.0;

    @FXML
    private AnchorPane mainPane;

    @Inject
    private NavigationService navigationService;

    @FXML
    void initialize() {
        // The pane and the adjustment callback must be registered first, because every
        // setMainContent call below uses both.
        navigationService.setMainPane(mainPane);
        navigationService.setMainContentAdjustment(this::adjustContentLayout);
        // When a node is stored but matches none of the listed types, no content is set at all.
        if (MenuSelectionService.getSelectedController() != null) {
            if (MenuSelectionService.getSelectedController() instanceof KonnektorOverviewController
                || MenuSelectionService.getSelectedController() instanceof CreateKonnektorSettingsController) {
                navigationService.setMainContent(new KonnektorOverviewController());
            } else if (MenuSelectionService.getSelectedController() instanceof GeneralKonnektorSettingsController) {
                navigationService.setMainContent(new GeneralKonnektorSettingsController());
            } else if (MenuSelectionService.getSelectedController() instanceof TlsSettingsController) {
                navigationService.setMainContent(new TlsSettingsController());
            } else if (MenuSelectionService.getSelectedController() instanceof ProxySettingsController) {
                navigationService.setMainContent(new ProxySettingsController());
            } else if (MenuSelectionService.getSelectedController() instanceof KonnektorSettingsController) {
                // Here the stored node itself is shown again rather than a newly built instance.
                navigationService.setMainContent(MenuSelectionService.getSelectedController());
            } else if (MenuSelectionService.getSelectedController() instanceof MalwareProtectionSettingsController) {
                navigationService.setMainContent(MenuSelectionService.getSelectedController());
            } else if (MenuSelectionService.getSelectedController() instanceof DevToolsSettingsController) {
                navigationService.setMainContent(new DevToolsSettingsController());
            }
        } else {
            navigationService.setMainContent(new KonnektorOverviewController());
        }
    }

    /**
     * Anchors every side at zero so the node stretches to fill the anchor pane; the navigation
     * service applies this to each page before showing it.
     */
    private void adjustContentLayout(Node node) {
        AnchorPane.setTopAnchor(node, MAIN_PANE_PADDING);
        AnchorPane.setRightAnchor(node, MAIN_PANE_PADDING);
        AnchorPane.setBottomAnchor(node, MAIN_PANE_PADDING);
        AnchorPane.setLeftAnchor(node, MAIN_PANE_PADDING);
    }
}
