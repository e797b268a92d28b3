/*
 * Shows the first certificate of a chain, with its name as prompt text and its details below, plus
 * a delete button that only marks it for deletion. The flag is read by the caller through
 * isDeleteCert and reset through setDeleteCert, and resetTextField restores the prompt text saved
 * when delete was pressed.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Component showing a certificate and allowing its deletion */
public class FDCertificateControl extends VBox {
    private final static Logger LOG = LoggerFactory.getLogger(FDCertificateControl.class);

    private final TextField filenameTextField;
    private final Label infoLabel;
    /**
     * Set only by the delete button and only while a certificate is loaded; it stays true until
     * setDeleteCert changes it.
     */
    private boolean deleteCert = false;
    /**
     * Prompt text saved when delete is pressed, so resetTextField can bring back the certificate
     * name.
     */
    private String textFieldPromptText = "";
    /**
     * Chain given to initialize; it is only replaced by a non-empty array, so a later empty call
     * keeps the old chain.
     */
    private Certificate[] fdCertificate;

    public FDCertificateControl() {
        final Button deleteButton = new Button("Löschen");

        deleteButton.getStyleClass().add("btn-controls");
        filenameTextField = ControlFactory.createFilenameTextField();
        filenameTextField.getStyleClass().add("input-field");
        infoLabel = new Label();
        infoLabel.setWrapText(true);
        infoLabel.getStyleClass().add("info-label");
        getChildren().add(ControlFactory.createHBox(5, filenameTextField, deleteButton));
        getChildren().add(infoLabel);
        deleteButton.setOnAction(
                e -> {
                    // A click with no loaded certificate does nothing.
                    if (ArrayUtils.isNotEmpty(fdCertificate)) {
                        deleteCert = true;
                        textFieldPromptText = filenameTextField.getPromptText();
                        filenameTextField.setPromptText(
                                "Das Löschen des Zertifikates geschieht erst nach dem Speichern der"
                                        + " Einstellungen");
                        // Passing null stands for the certificate about to be removed when the
                        // detail label is updated.
                        updateCertInfo(null);
                    }
                });
    }

    /**
     * Clears the text and prompt first; with a non-empty chain, element 0 is cast to
     * X509Certificate, so a first element of another type throws ClassCastException.
     */
    public void initialize(Certificate[] clientCertificate) {
        filenameTextField.setText(null);
        filenameTextField.setPromptText(null);

        if (ArrayUtils.isNotEmpty(clientCertificate)) {
            fdCertificate = clientCertificate;
            filenameTextField.setPromptText(
                    extractCertificateInfo((X509Certificate) clientCertificate[0]));
            updateCertInfo((X509Certificate) clientCertificate[0]);
        }
    }

    private String extractCertificateInfo(X509Certificate c) {
        return CertificateInfoUiUtil.getCertificateName(c);
    }

    public boolean isDeleteCert() {
        return deleteCert;
    }

    public void setDeleteCert(boolean deleteCert) {
        this.deleteCert = deleteCert;
    }

    /**
     * Restores the prompt saved at delete time; before any delete it is the empty string.
     */
    public void resetTextField() {
        filenameTextField.setPromptText(textFieldPromptText);
    }

    /**
     * When the util returns no info, the fallback text is set at once; otherwise the label update
     * is deferred to the FX thread.
     */
    private void updateCertInfo(X509Certificate currentCertificate) {
        String certificateInfo = CertificateInfoUiUtil.getCertificateInfo(currentCertificate);
        if (certificateInfo != null) {
            Platform.runLater(() -> infoLabel.setText(certificateInfo));
        } else {
            infoLabel.setText("Kein Zertifikat vorhanden");
        }
    }
}
