package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import javafx.scene.control.Alert;

/**
 * Modal message box for notices that have no window of their own, e.g. errors during start.
 */
public class MessageAlert extends Alert {

    public MessageAlert() {
        super(AlertType.NONE);
    }

    /**
     * Shows the message and waits until the user closes the box. Must be called on the JavaFX
     * application thread.
     */
    public void showMessage(AlertType alertType, String message) {
        setAlertType(alertType);
        setTitle(switch (alertType) {
            case ERROR -> "Fehler";
            case WARNING -> "Achtung";
            default -> "Hinweis";
        });
        setHeaderText(null);
        setContentText(message);
        showAndWait();
    }
}
