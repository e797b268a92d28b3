/*
 * A VBox for one trusted certificate, showing a filename field with a delete button in one row and
 * an info label below. initialize stores the certificate, shows its name as the field's prompt and
 * its details in the label. The button toggles a pending-deletion flag instead of removing
 * anything. Callers read isDeleteCert and getCertificate, for instance when settings are saved,
 * and apply the deletion themselves.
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

public class TrustedCertificateControl extends VBox {
    private final TextField filenameTextField;
    private final Button deleteButton;
    private final Label lblCertInfo;

    /**
     * Pending-deletion flag returned by isDeleteCert; set only by deleteCertificate and cleared by
     * resetCertificate.
     */
    private boolean deleteCert = false;
    /**
     * Assigned only by initialize with a non-null argument and cast to X509Certificate wherever it
     * is used, so it must hold an X509 certificate.
     */
    private Certificate certificate;

    public TrustedCertificateControl() {
        deleteButton = new Button("Löschen");
        deleteButton.getStyleClass().add("btn-controls");

        filenameTextField = ControlFactory.createFilenameTextField();
        filenameTextField.getStyleClass().add("input-field-gap");
        this.getChildren().add(ControlFactory.createHBox(5, filenameTextField, deleteButton));

        lblCertInfo = new Label();
        lblCertInfo.getStyleClass().add("info-label");
        this.getChildren().add(lblCertInfo);

        // toggles between marking the certificate for deletion and restoring it
        deleteButton.setOnAction((e) -> {
            // Marking happens only when a certificate is loaded and not yet marked; any other
            // click, including a second one, goes through resetCertificate.
            if(certificate!=null && !deleteCert) {
                deleteCertificate();
            } else {
                resetCertificate();
            }
        });
    }

    private void deleteCertificate() {
        // only marks the certificate for deletion
        deleteCert = true;

        // The label now explains that deletion waits for saving, replacing the certificate details
        // until restored.
        lblCertInfo.setText("Das Löschen des Zertifikats geschieht erst nach dem Speichern der Einstellungen");
        deleteButton.setText("Wiederherstellen");
        // Clearing the prompt hides the certificate name while it is marked for deletion.
        filenameTextField.setPromptText("");
    }

    /**
     * Public, so it can also be called from outside; it undoes deleteCertificate by clearing the
     * flag and restoring label, button text and prompt from the stored certificate.
     */
    public void resetCertificate() {
        deleteCert = false;
        updateCertInfo((X509Certificate) this.certificate);
        deleteButton.setText("Löschen");
        filenameTextField.setPromptText(extractCertificateInfo((X509Certificate) this.certificate));
    }

    public void initialize(Certificate certificate) {
        // Text and prompt are cleared before loading, so a filename typed earlier does not remain
        // visible.
        filenameTextField.setText(null);
        filenameTextField.setPromptText(null);

        if (certificate != null) {
            this.certificate = certificate;
            filenameTextField.setPromptText(extractCertificateInfo((X509Certificate) this.certificate));
            updateCertInfo((X509Certificate) this.certificate);
        }
    }

    public boolean isDeleteCert() {
        return deleteCert;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    private String extractCertificateInfo(X509Certificate c) {
        return CertificateInfoUiUtil.getCertificateName(c);
    }

    private void updateCertInfo(final X509Certificate currentCertificate) {
        String certificateInfo = CertificateInfoUiUtil.getCertificateInfo(currentCertificate);

        if (certificateInfo != null) {
            // Non-null info is applied through Platform.runLater, i.e. queued for the JavaFX
            // application thread, while the fallback text below is set at once on the calling
            // thread.
            Platform.runLater(() -> lblCertInfo.setText(certificateInfo));
        } else {
            lblCertInfo.setText("Kein Zertifikat vorhanden");
        }
    }

}
