/*
 * A form with a username field and a password field, each under a label whose text can be changed.
 * initialize fills both fields from Credentials and clears invalid styling. validateAndGetErrors
 * checks that neither field is blank, marks any blank field as invalid and returns one message per
 * blank field. Only when the list is empty does it store a new Credentials, which
 * getValidatedCredentials returns. Callers therefore validate first and check for an empty list
 * before reading the credentials, which stay null until the first successful run.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class UsernamePasswordControl extends VBox {
    /**
     * Both fields get a text formatter capped at this many characters.
     */
    private static final int TEXT_FIELD_MAX_LENGTH = 1024;
    /**
     * The %s is filled with the current label text, e.g. "Bitte geben Sie 'Passwort' ein.", so
     * relabelled fields produce matching messages.
     */
    private static final String ERROR_EMPTY = "Bitte geben Sie '%s' ein.";

    /**
     * Field initializers run before the constructor body, so these two are created before
     * passwordLabel and passwordField are assigned.
     */
    private final Label usernameLabel = createUsernameLabel();
    private final Label passwordLabel;
    private final TextField usernameTextField = createUsernameField();
    private final PasswordField passwordField;

    private Credentials validatedCredentials;

    public UsernamePasswordControl() {
        this.passwordLabel = createPasswordLabel();
        this.passwordField = createPasswordField();

        // The order of adding sets the vertical layout, with each label directly above its field.
        getChildren().add(usernameLabel);
        getChildren().add(usernameTextField);
        getChildren().add(passwordLabel);
        getChildren().add(passwordField);
    }

    public void initialize(Credentials credentials) {
        resetFieldValidationState();
        // With null credentials the fields keep whatever text they already had; only the invalid
        // styling is reset.
        if (credentials != null) {
            usernameTextField.setText(credentials.getUsername());
            // A null password is shown as an empty field instead of failing in String.valueOf.
            passwordField.setText(credentials.getPassword() != null ? String.valueOf(credentials.getPassword()) : "");
        }
    }

    public String getUsernameLabel() {
        return usernameLabel.getText();
    }

    /**
     * Changing the label also changes the name used in the error message for this field.
     */
    public void setUsernameLabel(String usernameLabel) {
        this.usernameLabel.setText(usernameLabel);
    }

    public String getPasswordLabel() {
        return passwordLabel.getText();
    }

    public void setPasswordLabel(String passwordLabel) {
        this.passwordLabel.setText(passwordLabel);
    }

    private Label createUsernameLabel() {
        Label l = new Label("Benutzername");
        l.getStyleClass().add("input-label");
        return l;
    }

    private TextField createUsernameField() {
        TextField f = new TextField();
        f.getStyleClass().add("input-field-gap");
        f.setTextFormatter(ControlUtil.createMaxLengthTextFormatter(TEXT_FIELD_MAX_LENGTH));
        return f;
    }

    private Label createPasswordLabel() {
        Label l = new Label("Passwort");
        l.getStyleClass().add("input-label");
        return l;
    }

    private PasswordField createPasswordField() {
        PasswordField f = new PasswordField();
        f.getStyleClass().add("input-field-gap");
        f.setTextFormatter(ControlUtil.createMaxLengthTextFormatter(TEXT_FIELD_MAX_LENGTH));
        return f;
    }

    private void resetFieldValidationState() {
        ControlUtil.removeStyleInvalid(usernameTextField, passwordField);
    }

    public List<String> validateAndGetErrors() {
        List<String> errors = new ArrayList<>();
        // Styling is cleared first so a field fixed since the last run loses its invalid mark.
        resetFieldValidationState();

        // isBlank treats null, empty and whitespace-only text as missing, e.g. "   " fails. The
        // two checks are independent, so the list holds zero, one or two messages.
        if (StringUtils.isBlank(usernameTextField.getText())) {
            errors.add(String.format(ERROR_EMPTY, usernameLabel.getText()));
            ControlUtil.addStyleInvalid(usernameTextField);
        }

        if (StringUtils.isBlank(passwordField.getText())) {
            errors.add(String.format(ERROR_EMPTY, passwordLabel.getText()));
            ControlUtil.addStyleInvalid(passwordField);
        }

        // validatedCredentials is replaced only when there are no errors. After a failed run the
        // getter still returns the last successful result. The username is trimmed, e.g. "  bob "
        // becomes "bob"; the password is kept exactly as entered.
        if (errors.isEmpty()) {
            validatedCredentials = new Credentials(usernameTextField.getText().trim(), passwordField.getText());
        }

        return errors;
    }

    public Credentials getValidatedCredentials() {
        return validatedCredentials;
    }
}
