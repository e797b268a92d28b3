/*
 * Builds a fixed-width, application-modal window that shows a content node above a row of buttons,
 * one for each entry of an ordered map from button text to handler. Clicking a button swaps the
 * content for a progress indicator and runs its handler in a background Service. On success the
 * content's inputs are cleared and the window is hidden; on an exception the content returns and
 * the error box shows the exception message. initScene must run before anything touches the panes,
 * since it creates them, and btnList lets callers enable or disable buttons by their text.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * This is used as a generic JavaFX dialog that takes the following parameters:
 *
 * <ul>
 * <li>title (of the dialog)</li>
 * <li>content (which element would be displayed in the dialog)</li>
 * <li>controls (these would be dialog buttons)</li>
 * </ul>
 * When there is more than one control, the buttons are placed left to right in the order
 * in which they are inserted in the map.
 *
 * @param <T> represents the content panel
 */
public class ConfigurablePopupPane<T extends Node> extends Stage
{

    private BorderPane root;

    private HBox contentPane;

    private HBox controlPane;

    private HBox errorBox;

    private Label errorLabel;

    private ProgressIndicator statusCheckIndicator;

    private VBox vbContent;

    private final List<Button> btnList;

    public ConfigurablePopupPane(
            final String title,
            final T content,
            final String okText,
            final javafx.event.EventHandler<javafx.event.ActionEvent> okHandler)
    {
        // The LinkedHashMap keeps the button order, and the unmodifiable wrapper stops later
        // changes to the map that the click handlers read.
        this(title, content, Collections.unmodifiableMap(populate(
                new LinkedHashMap<>(),
                new AbstractMap.SimpleEntry<>(okText, okHandler))));
    }

    public ConfigurablePopupPane(
            final String title,
            final T content,
            final String okText,
            final javafx.event.EventHandler<javafx.event.ActionEvent> okHandler,
            final String cancelText,
            final javafx.event.EventHandler<javafx.event.ActionEvent> cancelHandler)
    {
        // If okText equals cancelText, the second put overwrites the first, leaving one button in
        // the first position that runs cancelHandler.
        this(title, content, Collections.unmodifiableMap(populate(
                new LinkedHashMap<>(),
                new AbstractMap.SimpleEntry<>(okText, okHandler),
                new AbstractMap.SimpleEntry<>(cancelText, cancelHandler)
        )));
    }

    public ConfigurablePopupPane(
            final String title,
            final T content,
            final Map<String, javafx.event.EventHandler<javafx.event.ActionEvent>> controls)
    {
        setTitle(title);
        initModality(Modality.APPLICATION_MODAL);
        setWidth(400);
        setMaxHeight(300);
        setResizable(false);
        // Must come before the pane accesses below, which stay null until initScene creates them.
        setScene(initScene());

        controlPane.setAlignment(Pos.BOTTOM_RIGHT);

        contentPane.getChildren().add(content);
        HBox.setHgrow(content, Priority.ALWAYS);

        btnList = new ArrayList<>();
        controls.keySet().forEach(control -> {
            final var btn = new Button(control);
            // The handler runs on a background thread, so any UI change it makes must be posted
            // with Platform.runLater; it receives the original click event.
            btn.setOnAction(event -> {
                // runs the button handler in the background while the loader is shown
                final var service = new Service<Boolean>() {
                    @Override
                    protected Task<Boolean> createTask() {
                        return new Task<>() {
                            @Override
                            protected Boolean call() {
                                try {
                                    controls.get(control).handle(event);
                                    return true;
                                } catch (final Exception e) {
                                    // The error path undoes showLoader itself and returns false,
                                    // so the success callback below does nothing for this run and
                                    // the window stays open.
                                    Platform.runLater(() -> {
                                        errorLabel.setText(e.getMessage());
                                        errorBox.setVisible(true);
                                        hideLoader();
                                    });
                                    return false;
                                }
                            }
                        };
                    }
                };

                // onSucceeded fires for both return values, hence the check; a failed handler is
                // reported only through the runLater above.
                service.setOnSucceeded(evt -> {
                    if (Boolean.TRUE.equals(service.getValue())) {
                        Platform.runLater(() -> {
                            hideLoader();
                            errorBox.setVisible(false);
                            errorLabel.setText("");
                            clearAllFields();
                            hide();
                        });
                    }
                });

                // Each click creates a new Service, and the loader is shown before its task
                // starts.
                showLoader();
                service.start();

            });
            btn.setMaxWidth(Double.MAX_VALUE);
            btnList.add(btn);
        });
        controlPane.getChildren().addAll(btnList);
    }

    public void clearAllFields() {
        // Clears inputs only inside contentPane; the error box lives outside it and is left
        // unchanged.
        ControlFactory.clearInputs(contentPane);
    }

    private Scene initScene() {
        root = new BorderPane();
        root.setPadding(new Insets(10));

        final var scene = new Scene(root);
        // requireNonNull fails at once with a NullPointerException if the stylesheet is not on the
        // classpath.
        scene.getStylesheets().add(Objects.requireNonNull(ConfigurablePopupPane.class.getClassLoader()
                .getResource("de/garvatia/dranovia/clientmodul/proxy/ui/styles.css")).toExternalForm());
        root.getStyleClass().add("mainPane");

        statusCheckIndicator = new ProgressIndicator();
        statusCheckIndicator.setMaxWidth(50);
        statusCheckIndicator.setMaxHeight(50);

        controlPane = new HBox(5);
        contentPane = new HBox(5);
        contentPane.setFillHeight(true);

        errorLabel = new Label();
        errorLabel.setWrapText(true);
        errorBox = new HBox(errorLabel);
        errorBox.getStyleClass().add("error-container");
        errorBox.setVisible(false);

        // Kept in a field so that hideLoader can put the same content and error box back in the
        // center.
        vbContent = new VBox(contentPane, errorBox);

        root.setCenter(vbContent);
        root.setBottom(controlPane);

        return scene;
    }

    private void showLoader() {
        root.setCenter(statusCheckIndicator);
    }

    private void hideLoader() {
        root.setCenter(vbContent);
    }

    /**
     * Does not change the loader state; if called while the indicator is shown, the message
     * appears once the content returns.
     */
    public void showErrorMessage(String errorMessage) {
        errorLabel.setText(errorMessage);
        errorBox.setVisible(true);
    }

    public void hideErrorMessage() {
        // Only hides the box; the label keeps its text.
        errorBox.setVisible(false);
    }

    /**
     * Button texts come from map keys, so at most one button matches; an unknown text changes
     * nothing.
     */
    public void disableEventButton(final String buttonText) {
        for (final var button : btnList) {
            if (button.getText().equals(buttonText)) {
                button.setDisable(true);
            }
        }
    }

    public void enableEventButton(final String buttonText) {
        for (final var button : btnList) {
            if (button.getText().equals(buttonText)) {
                button.setDisable(false);
            }
        }
    }

    @SafeVarargs
    private static Map<String, javafx.event.EventHandler<javafx.event.ActionEvent>> populate(
            final LinkedHashMap<String, javafx.event.EventHandler<javafx.event.ActionEvent>> map,
            final Map.Entry<String, javafx.event.EventHandler<javafx.event.ActionEvent>>... entries)
    {
        for (final var entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }


}
