/*
 * Provides a centred overlay with a translucent white background that starts hidden. When shown,
 * it stacks a loading component, a message and optionally an abort button in one grid column. Each
 * show call rebuilds the rows, so its text and callback replace those of the previous call; hiding
 * only makes the pane invisible.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.LoadingComponentFactory;

import jakarta.inject.Inject;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class OverlayPane extends GridPane {

    private static final String DEFAULT_OVERLAY_TEXT = "Wird geladen...";

    @Inject
    private LoadingComponentFactory loadingComponentFactory;

    private Label overlayLabel = new Label(DEFAULT_OVERLAY_TEXT);

    private final Button abortButton = new Button("Abbrechen");

    public OverlayPane() {
        // Instances are created with new, so CDI field injection is requested explicitly; the
        // factory must be present before any show call.
        BeanProvider.injectFields(this);
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: #ffffff66");
        setVisible(false);
    }

    public void showAbortableOverlayPane(String text, EventHandler<ActionEvent> abortCallback) {
        showOverlayPane(text, abortCallback);
    }

    public void showOverlayPane(String text, EventHandler<ActionEvent> abortCallback) {
        // A null text falls back to the default loading message.
        overlayLabel = new Label(text != null ? text : DEFAULT_OVERLAY_TEXT);
        setupPane(abortCallback);
        setVisible(true);
    }

    public void hideOverlayPane() {
        setVisible(false);
    }

    private void setupPane(EventHandler<ActionEvent> abortCallback) {
        // A fresh loading node is fetched from the factory on every show.
        Node overlayNode = loadingComponentFactory.getComponent();
        setNodeConstraints(overlayNode, 0);
        setNodeConstraints(overlayLabel, 1);
        GridPane.setMargin(overlayLabel, new Insets(15, 0, 15, 0));
        // Rows are: loading node 0, label 1, and the abort button 2 only when a callback is given.
        // setAll drops children from an earlier show, such as the button left by an abortable
        // call.
        if (abortCallback != null) {
            setNodeConstraints(abortButton, 2);
            getChildren().setAll(overlayNode, overlayLabel, abortButton);
            abortButton.onActionProperty().setValue(abortCallback);
        } else {
            getChildren().setAll(overlayNode, overlayLabel);
        }
    }

    private void setNodeConstraints(Node node, int rowIndex) {
        GridPane.setColumnIndex(node, 0);
        GridPane.setRowIndex(node, rowIndex);
        GridPane.setHalignment(node, HPos.CENTER);
        GridPane.setValignment(node, VPos.CENTER);
    }

}
