/*
 * Lets the user pick a PEM certificate file and shows details of the current certificate beneath
 * the field. On selection only the file is remembered; validateAndGetErrors parses it and stores
 * the result, which getCertificate then returns. One of the initialize methods is expected first:
 * both clear earlier state and show the stored certificate's name as prompt text, and that prompt
 * text is what later counts as an existing certificate when a mandatory one is checked. The
 * filename label's visibility follows filenameLabelText, and the gap flag switches the text
 * field's style class.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsFileUtils;

import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateUploadControl extends VBox
{
    private static final Logger LOG = LoggerFactory.getLogger(CertificateUploadControl.class);
    private static final String ERROR_NO_FILE = "Bitte wählen Sie eine Zertifikatsdatei.";
    private static final String ERROR_CANNOT_LOAD_FILE = "Fehler beim Laden der Zertifikatsdatei.";

    private final TextField filenameTextField;

    private final Label infoLabel;

    /**
     * Indicates if a certificate is mandatory.
     */
    private final BooleanProperty mandatory = new SimpleBooleanProperty(false);
    /**
     * Displayed above the certificate input field for
     * an enhanced feedback
     */
    private final StringProperty filenameLabelText = new SimpleStringProperty(null);
    /**
     * Selects the style class of the filename text field.
     */
    private final BooleanProperty gap = new SimpleBooleanProperty(false);

    /**
     * User selected file (not yet stored)
     */
    private File certificateFile;

    /**
     * Current certificate
     */
    private Certificate certificate;

    public CertificateUploadControl() {
        // Added first so the hint label sits above the field row; it is hidden and takes no space
        // while its text is null.
        getChildren().add(createFilenameLabel());

        filenameTextField = ControlFactory.createFilenameTextField();
        infoLabel = createInfoLabel();

        // gap is still false at this point, so this always adds "input-field". A later setGap call
        // replaces it with the class for the new value.
        filenameTextField.getStyleClass().add(gap.get() ? "input-field-gap" : "input-field");

        final var selectFileButton = ControlFactory.createSelectFileButton(
                new FileChooser.ExtensionFilter("PEM Datei", "*.pem", "*.cert", "*.cer", "*.crt"),
                filenameTextField,
                f -> {
                    // Only the file reference is kept here; reading and parsing wait for
                    // validateAndGetErrors, so a bad file is reported at validation rather than on
                    // selection.
                    certificateFile = f;
                    setFilenameLabelText("Das Speichern des Zertifikates geschieht erst nach dem Speichern der Einstellungen.");
                    // Refreshes the info label without a certificate, because the newly chosen
                    // file has not been parsed yet.
                    updateCertInfo(null);
                });
        selectFileButton.getStyleClass().add("btn-controls");
        getChildren().add(ControlFactory.createHBox(5, filenameTextField, selectFileButton));
        getChildren().add(infoLabel);

    }


    public BooleanProperty mandatoryProperty() {
        return mandatory;
    }

    public boolean isMandatory() {
        return mandatory.get();
    }

    public void setMandatory(final boolean mandatory) {
        this.mandatory.set(mandatory);
    }

    public BooleanProperty gapProperty() {
        return gap;
    }

    public boolean getGap() {
        return gap.get();
    }

    public void setGap(final boolean gap) {
        this.gap.set(gap);
        // Both classes are removed first so the field never carries the two at once, and repeated
        // calls with the same value do not stack duplicates.
        filenameTextField.getStyleClass().removeAll("input-field-gap", "input-field");
        filenameTextField.getStyleClass().add(this.gap.get() ? "input-field-gap" : "input-field");
    }

    public String getFilenameLabelText() {
        return filenameLabelText.get();
    }

    public StringProperty filenameLabelTextProperty() {
        return filenameLabelText;
    }

    public void setFilenameLabelText(final String filenameLabelText) {
        this.filenameLabelText.set(filenameLabelText);
    }

    private Label createFilenameLabel() {
        final Label l = new Label();
        l.setWrapText(true);
        l.getStyleClass().add("input-label");
        // Binding managed as well as visible makes a null text remove the label from layout, not
        // just hide it; an empty string still keeps it shown.
        l.visibleProperty().bind(filenameLabelText.isNotNull());
        l.managedProperty().bind(filenameLabelText.isNotNull());
        l.textProperty().bind(filenameLabelText);
        return l;
    }

    private Label createInfoLabel() {
        final Label l = new Label();
        l.setWrapText(true);
        l.getStyleClass().add("info-label");
        return l;
    }

    /**
     * Initialize control.
     *
     * @param existingCertificate the certificate currently stored, may be null
     */
    public void initialize(Certificate existingCertificate) {
        // Unlike initializeAfterDownload, the certificate field stays null after the reset, so
        // getCertificate returns null until validation reads a newly chosen file.
        resetCertificateUploadControl();

        if (existingCertificate != null) {
            // The cast requires an X509Certificate, and any other Certificate type throws
            // ClassCastException. The prompt text set here is what certificateExists checks.
            filenameTextField.setPromptText(extractCertificateInfo((X509Certificate) existingCertificate));
            updateCertInfo((X509Certificate) existingCertificate);
        }
    }

    public void initializeAfterDownload(Certificate certificate) {
        resetCertificateUploadControl();
        // Set after the reset, which nulls it, so getCertificate returns the downloaded
        // certificate without any validation run.
        this.certificate = certificate;

        if (certificate != null) {
            filenameTextField.setPromptText(extractCertificateInfo((X509Certificate) certificate));
            updateCertInfo((X509Certificate) certificate);
        }
    }

    public void resetCertificateUploadControl() {
        this.certificate = null;
        this.certificateFile = null;
        this.filenameTextField.setText(null);
        this.filenameTextField.setPromptText(null);
    }

    private String extractCertificateInfo(X509Certificate c) {
        return CertificateInfoUiUtil.getCertificateName(c);
    }

    private void updateCertInfo(X509Certificate currentCertificate) {
        final var certificateInfo = CertificateInfoUiUtil.getCertificateInfo(currentCertificate);

        if (certificateInfo != null) {
            Platform.runLater(() -> {
                infoLabel.setText(certificateInfo);
            });
        } else {
            infoLabel.setText("Kein Zertifikat vorhanden");
        }
    }

    /**
     * True when an initialize call put a non-empty certificate name into the prompt text; the
     * reset sets it to null, making this false.
     */
    private boolean certificateExists() {
        return StringUtils.isNotEmpty(filenameTextField.getPromptText());
    }

    /**
     * Validates user input.
     *
     * @param hasMultiCertificate if set, a missing certificate is not reported
     * @return errors
     */
    public List<String> validateAndGetErrors(boolean hasMultiCertificate) {
        // Clears any earlier invalid marking first, so only problems from this run stay flagged;
        // an empty returned list means the input passed.
        ControlUtil.removeStyleInvalid(filenameTextField);
        final List<String> errors = new ArrayList<>();
        // A chosen file takes precedence: it is parsed even when the control is not mandatory, and
        // a successful read replaces the current certificate.
        if (certificateFile != null) {
            try {
                certificate = TlsFileUtils.readCertificateFromPem(certificateFile);
            } catch (Exception e) {
                LOG.warn("Cannot load certificate file " + certificateFile.getAbsolutePath(), e);
                ControlUtil.addStyleInvalid(filenameTextField);
                errors.add(ERROR_CANNOT_LOAD_FILE);
            }
        } else if (isMandatory() && !certificateExists() && !hasMultiCertificate) {
            errors.add(ERROR_NO_FILE);
            ControlUtil.addStyleInvalid(filenameTextField);
        }
        return errors;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
