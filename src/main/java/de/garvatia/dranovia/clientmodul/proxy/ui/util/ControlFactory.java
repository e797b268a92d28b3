package de.garvatia.dranovia.clientmodul.proxy.ui.util;

import java.io.File;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

/**
 * Factory class to create standard controls.
 */
public class ControlFactory {

    private ControlFactory() {

    }

    public static TextField createFilenameTextField() {
        var textField = new TextField();
        // Disabled so the path can only be set through a file button, not typed in.
        textField.setDisable(true);
        // Lets the field take the remaining width when placed in an HBox.
        HBox.setHgrow(textField, Priority.ALWAYS);
        return textField;
    }

    /**
     * Creates a button preconfigured to select a single file.
     * 
     * @param extensionFilter      the {@link FileChooser.ExtensionFilter} to filter files
     * @param filenameTextField    the {@link TextField} that shall
     *                             display the filename
     * @param selectedFileConsumer the consumer to handle the selected file
     * @return the button with configured event handler
     */
    public static Button createSelectFileButton(FileChooser.ExtensionFilter extensionFilter,
            TextField filenameTextField, Consumer<File> selectedFileConsumer) {
        Button button = new Button("Durchsuchen");
        button.setOnAction(event -> {
            // Filename ermitteln
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().addAll(extensionFilter);
            // The dialog is owned by the field's window, so the field must already be in a scene
            // when the button is pressed.
            File selectedFile = fileChooser.showOpenDialog(filenameTextField.getScene().getWindow());
            // Cancelling returns null, and then neither the field nor the consumer is touched.
            if (selectedFile != null) {
                filenameTextField.setText(selectedFile.getAbsolutePath());
                // The field shows the path before the consumer runs, so the consumer already sees
                // the updated text.
                selectedFileConsumer.accept(selectedFile);
            }
        });
        return button;
    }

    /**
     * Creates a button preconfigured to choose a file to save to.
     * 
     * @param extensionFilter      the {@link FileChooser.ExtensionFilter} to filter files
     * @param filenameTextField    the {@link TextField} that shall
     *                             display the filename
     * @param selectedFileConsumer the consumer to handle the selected file
     * @return the button with configured event handler
     */
    public static Button createSaveFileButton(FileChooser.ExtensionFilter extensionFilter,
            TextField filenameTextField, Consumer<File> selectedFileConsumer) {
        Button button = new Button("Durchsuchen");
        button.setOnAction(event -> {
            // Filename ermitteln
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().addAll(extensionFilter);
            // The save dialog may return a file that does not exist yet.
            File selectedFile = fileChooser.showSaveDialog(filenameTextField.getScene().getWindow());
            if (selectedFile != null) {
                filenameTextField.setText(selectedFile.getAbsolutePath());
                selectedFileConsumer.accept(selectedFile);
            }
        });
        return button;
    }

    public static HBox createHBox(int spacing, Node... children) {
        var hBox = new HBox();
        hBox.setSpacing(spacing);
        hBox.getChildren().addAll(children);
        return hBox;
    }

    /**
     * Clears all child input fields.
     * 
     * @param node the node that shall be checked
     */
    public static void clearInputs(Node node) {
        // Recursion only descends into Pane subclasses. Inputs inside containers that are not a
        // Pane, such as a ScrollPane, are not cleared.
        if (node instanceof TextInputControl) {
            ((TextInputControl) node).clear();
        } else if (node instanceof Pane) {
            for (Node child : ((Pane) node).getChildren()) {
                clearInputs(child);
            }
        }
    }
}
