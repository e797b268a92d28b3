package de.garvatia.dranovia.clientmodul.proxy.ui.util;

import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.TextFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.util.ExceptionUtils;

/**
 * Util class for handling JavaFX controls.
 */
public class ControlUtil {

    private static final String STYLE_INVALID = "invalid";

    private ControlUtil() {

    }

    /**
     * Connects a control and its FXML.
     * 
     * @param control the control that shall be loaded
     * @param fxml    the FXML resource relative to the control's class
     */
    public static void loadControl(Object control, String fxml) {
        // The FXML path resolves relative to the control's own class, so without a leading "/" the
        // file must be in the same package.
        FXMLLoader fxmlLoader = new FXMLLoader(control.getClass().getResource(fxml));
        // The control is both root and controller, so the FXML must use fx:root and declare no
        // fx:controller.
        fxmlLoader.setRoot(control);
        fxmlLoader.setController(control);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // The checked IOException is rethrown unchecked, so callers need no try block.
            ExceptionUtils.throwAsRuntimeException(exception);
        }
    }

    /**
     * Connects a control and its FXML.
     * 
     * @param control the control that shall be loaded
     */
    public static void loadControl(Object control) {
        // Den gleichen Namen verwenden wie die Klasse, um den Aufruf zu vereinfachen
        var fxml = StringUtils.uncapitalize(control.getClass().getSimpleName()) + ".fxml";
        // Example: a class MyControl loads myControl.fxml.
        loadControl(control, fxml);
    }

    /**
     * Add an invalid style for an input field.
     * 
     * @param inputField the input field
     */
    public static void addStyleInvalid(Node inputField) {
        inputField.getStyleClass().add(STYLE_INVALID);
    }

    /**
     * Removes an invalid style from an input field.
     * 
     * @param inputField the input field
     */
    public static void removeStyleInvalid(Node... inputField) {
        Stream.of(inputField).forEach(f -> f.getStyleClass().remove(STYLE_INVALID));
    }

    /**
     * Set the visibility of an node.
     * 
     * @param node    the node
     * @param visible true to show it, otherwise false
     */
    public static void setVisibility(Node node, boolean visible) {
        node.setVisible(visible);
        // managed definiert das Verhalten des jeweiligen Knotens, ob es wircklich Bestandteil des Layouts ist.
        node.setManaged(visible);
    }

    /**
     * Creates TextFormatter to control the max input length
     * 
     * @param maxLength the max length
     * @return the TextFormatter
     */
    public static TextFormatter<String> createMaxLengthTextFormatter(int maxLength ) {
        return new TextFormatter<>(change -> checkMaxLength(change, maxLength));
    }

    /**
     * Checks the max length on copy & paste.
     * 
     * @param change the changes
     * @param maxLength the max length
     * @return the changed element
     */
    private static TextFormatter.Change checkMaxLength(TextFormatter.Change change, int maxLength) {
        // Check only it text is added over max
        if (change.isAdded() && change.getControlNewText().length() > maxLength) {
            // Do not change text before and after the cursor position
            String left = change.getControlText().substring(0, change.getRangeStart());
            // Example: maxLength 5, text "abc", caret at the end, pasting "xyz". left is "abc" and
            // right is empty, so 2 chars fit. The result is "abcxy" with the caret at 5.
            String right = change.getControlText().substring(change.getRangeEnd());
            // Calculate the length of the copied text, that can be max length
            int newCharsLength = maxLength - left.length() - right.length();
            // And cut a part of the added text
            String middle = change.getText().substring(0, newCharsLength);
            // Add it to the text
            change.setText(left + middle + right);
            // Do not change the text selection
            change.selectRange(change.getRangeStart() + newCharsLength, change.getRangeStart() + newCharsLength);
            // Save changes
            change.setRange(0, change.getControlText().length());
        }
        return change;
    }

    /**
     * Creates TextFormatter to input only number values with a max length of 9 chars (i. e. max 999.999.999)
     * 
     * @return the TextFormatter
     */
    public static TextFormatter<String> createIntegerTextFormatter() {
        return new TextFormatter<>(change -> {
            // Returning null rejects the change and leaves the field unchanged. Deletions have
            // empty text and always pass the digit check.
            if(checkMaxLength(change, 9).getText().matches("[0-9]*")) {
                return change;
            }
            return null;
        });
    }

    /**
     * Parse an URL
     * 
     * @param urlString the url as string
     * @return null, if the url is not valid, otherwise a {@link URL} object
     */
    public static URL parseCertificateDownloadUri(String urlString) {
        if(StringUtils.isBlank(urlString)) {
            return null;
        }
        // Whatever scheme is given, the result is always https. Query and fragment are dropped,
        // and a missing port stays -1, which means the https default.
        try {
            URI uri;
            if(!urlString.contains("://")) {
                // no scheme given, e.g. host.example:80
                uri = new URI("https://" + urlString);
            } else {
                uri = new URI(urlString);
            }
            // Url mit HTTPs bauen
            return new URL("https", uri.getHost(), uri.getPort(), uri.getPath());
        } catch (Exception e) {
            // Any parse failure is logged and yields null, just like blank input.
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Parsen der URL", e);
            return null;
        }
    }
}
