/*
 * Collects a PKCS12 private key file and its password and turns them into a private key entry on
 * validation. The filename field and its select button fill privateKeyFile; the password field
 * stays disabled while the filename field is empty. initialize must be called before each use: it
 * clears all state and, when a certificate already exists, shows its name as the filename prompt.
 * validateAndGetErrors then either loads the key or reports what is missing, and
 * getPrivateKeyEntry returns the result.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsFileUtils;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateKeyCertificateUploadControl extends VBox {

    private static final Logger LOG = LoggerFactory.getLogger(PrivateKeyCertificateUploadControl.class);

    private static final String ERROR_NO_FILE = "Bitte wählen Sie eine Zertifikatsdatei.";

    /**
     * Filled with the current password label text, e.g. "Bitte geben Sie 'Zertifikatspasswort'
     * ein." with the default label.
     */
    private static final String ERROR_EMPTY = "Bitte geben Sie '%s' ein.";

    private static final String ERROR_CANNOT_LOAD_FILE = "Fehler beim Laden der Zertifikatsdatei.";

    private final TextField filenameTextField;

    private final Label passwordLabel;

    private final PasswordField passwordField;
    /**
     * When true, validation demands a file unless an existing certificate is already shown.
     */
    private final BooleanProperty mandatory = new SimpleBooleanProperty(false);
    /**
     * Set by the file chooser callback; null after initialize until a file is picked.
     */
    private File privateKeyFile;

    /**
     * Set only by a successful load in validateAndGetErrors; null after initialize until then.
     */
    private KeyStore.PrivateKeyEntry privateKeyEntry;

    public PrivateKeyCertificateUploadControl() {
        filenameTextField = ControlFactory.createFilenameTextField();
        filenameTextField.getStyleClass().add("input-field-gap");
        getChildren().add(ControlFactory.createHBox(5, filenameTextField,
                ControlFactory.createSelectFileButton(new FileChooser.ExtensionFilter("PKCS12 Datei", "*.p12", "*.pfx", "*"), filenameTextField, f -> privateKeyFile = f)));
        passwordLabel = createPasswordLabel();
        getChildren().add(passwordLabel);
        passwordField = createPasswordField();
        passwordField.getStyleClass().add("input-field-gap");
        getChildren().add(passwordField);
        // The binding keeps the password field disabled until a filename is present.
        passwordField.disableProperty().bind(filenameTextField.textProperty().isEmpty());
    }


    public boolean isMandatory() {
        return mandatory.get();
    }

    public BooleanProperty mandatoryProperty() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory.set(mandatory);
    }

    public String getPasswordLabel() {
        return passwordLabel.getText();
    }

    /**
     * The label text also names the field in the empty-password error message.
     */
    public void setPasswordLabel(String passwordLabel) {
        this.passwordLabel.setText(passwordLabel);
    }


    private Label createPasswordLabel() {
        Label l = new Label("Zertifikatspasswort");
        l.getStyleClass().add("input-label");
        return l;
    }

    private PasswordField createPasswordField() {
        PasswordField f = new PasswordField();
        // Limits the password to at most 100 characters.
        f.setTextFormatter(ControlUtil.createMaxLengthTextFormatter(100));
        return f;
    }


    public void initialize(Certificate[] clientCertificate) {
        resetFieldValidationState();
        privateKeyEntry = null;
        privateKeyFile = null;
        filenameTextField.setText(null);
        filenameTextField.setPromptText(null);
        passwordField.setText(null);
        // Only the first certificate of the array names the existing certificate. A null or empty
        // array leaves the prompt null, which certificateExists reads as no certificate.
        if (ArrayUtils.isNotEmpty(clientCertificate)) {
            filenameTextField.setPromptText(extractCertificateInfo((X509Certificate) clientCertificate[0]));
        }
    }

    private String extractCertificateInfo(X509Certificate c) {
        return CertificateInfoUiUtil.getCertificateName(c);
    }

    /**
     * The prompt text doubles as the marker for an already stored certificate.
     */
    private boolean certificateExists() {
        return filenameTextField.getPromptText() != null;
    }

    private void resetFieldValidationState() {
        ControlUtil.removeStyleInvalid(passwordField, filenameTextField);
    }

    public List<String> validateAndGetErrors() {
        List<String> errors = new ArrayList<>();

        // A newly picked file takes precedence: the password must be non-blank, then the file is
        // read with it. Any exception while reading marks the filename invalid and adds one
        // generic error.
        if (privateKeyFile != null) {
            resetFieldValidationState();

            if (StringUtils.isBlank(passwordField.getText())) {
                errors.add(String.format(ERROR_EMPTY, passwordLabel.getText()));
                ControlUtil.addStyleInvalid(passwordField);
            }
            if (errors.isEmpty()) {
                try {
                    privateKeyEntry = TlsFileUtils.readPrivateKeyEntryFromPkcs12File(privateKeyFile, passwordField.getText());
                } catch (Exception e) {
                    LOG.warn("Cannot load certificate file " + privateKeyFile.getAbsolutePath(), e);
                    ControlUtil.addStyleInvalid(filenameTextField);
                    errors.add(ERROR_CANNOT_LOAD_FILE);
                }
            }
        } else if (isMandatory() && !certificateExists()) {
            errors.add(ERROR_NO_FILE);
            ControlUtil.addStyleInvalid(filenameTextField);
        }

        return errors;
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        return  privateKeyEntry;
    }
}
