/*
 * Lets the user choose how the client authenticates to a TLS partner: no authentication, a client
 * certificate with private key, or username and password. Only the sub-control for the chosen
 * option is enabled. initialize loads the stored key entry and credentials for a partner type and
 * konnektorId from KeyManagerService. validateAndGetErrors checks only the selected option, and
 * storeSubmittedValues writes it back under the same partner type and id.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.HBox;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class ClientAuthControl extends HBox {

    @Inject
    private KeyManagerService keyManagerService;
    @FXML
    private RadioButton noClientAuth;
    @FXML
    private RadioButton clientCertAuth;
    @FXML
    private RadioButton clientPasswordAuth;
    @FXML
    private PrivateKeyCertificateUploadControl privateKeyCertificateUploadControl;
    @FXML
    private UsernamePasswordControl clientAuthCredentialsControl;

    private TlsPartnerType tlsPartnerType;
    private String konnektorId;

    public ClientAuthControl() {
        // Fields are injected before the FXML is loaded, and loading must come before
        // updateEnabledStates, which reads the @FXML controls.
        BeanProvider.injectFields(this);
        ControlUtil.loadControl(this);
        updateEnabledStates();
        // Only these two buttons are observed because their selected states are all that
        // updateEnabledStates reads.
        clientCertAuth.selectedProperty().addListener((observable, oldValue, newValue) -> updateEnabledStates());
        clientPasswordAuth.selectedProperty().addListener((observable, oldValue, newValue) -> updateEnabledStates());
    }

    private void updateEnabledStates() {
        privateKeyCertificateUploadControl.setDisable(!clientCertAuth.isSelected());
        clientAuthCredentialsControl.setDisable(!clientPasswordAuth.isSelected());
    }

    public void initialize(TlsPartnerType tlsPartnerType, TlsClientAuthType tlsClientAuth, String konnektorId) {
        this.tlsPartnerType = tlsPartnerType;
        this.konnektorId = konnektorId;
        // Each comparison selects at most one option; a null type leaves all three unselected.
        clientCertAuth.setSelected(tlsClientAuth == TlsClientAuthType.CERTIFICATE);
        clientPasswordAuth.setSelected(tlsClientAuth == TlsClientAuthType.PASSWORD);
        noClientAuth.setSelected(tlsClientAuth == TlsClientAuthType.NONE);
        // Absent stored values are passed on to the child controls as null.
        clientAuthCredentialsControl.initialize(keyManagerService.getCredentials(tlsPartnerType, konnektorId).orElse(null));
        privateKeyCertificateUploadControl.initialize(keyManagerService.getClientCertificate(tlsPartnerType, konnektorId).orElse(null));
        // Ties the certificate requirement to the selected option, so a missing certificate is
        // only reported while certificate authentication is chosen.
        privateKeyCertificateUploadControl.mandatoryProperty().bind(clientCertAuth.selectedProperty());
    }

    public List<String> validateAndGetErrors() {
        final var errors = new ArrayList<String>();
        if (clientCertAuth.isSelected()) {
            errors.addAll(privateKeyCertificateUploadControl.validateAndGetErrors());
        }
        if (clientPasswordAuth.isSelected()) {
            errors.addAll(clientAuthCredentialsControl.validateAndGetErrors());
        }
        return errors;
    }

    public void storeSubmittedValues() {
        if (clientCertAuth.isSelected()) {
            final var privateKeyEntry = privateKeyCertificateUploadControl.getPrivateKeyEntry();
            if (privateKeyEntry != null) {
                // The old entry is removed before the new one is added; if no new key entry was
                // supplied, the stored one is left untouched.
                keyManagerService.removeEntry(tlsPartnerType, konnektorId);
                keyManagerService.addKonClientCertificate(tlsPartnerType, privateKeyEntry, konnektorId);
            }
        } else if (clientPasswordAuth.isSelected()) {
            final var credentials = clientAuthCredentialsControl.getValidatedCredentials();
            if (credentials != null) {
                keyManagerService.removeEntry(tlsPartnerType, konnektorId);
                keyManagerService.addCredentials(tlsPartnerType, credentials, konnektorId);
            }
        } else {
            // Choosing no authentication deletes any stored entry for this partner type and
            // konnektorId.
            keyManagerService.removeEntry(tlsPartnerType, konnektorId);
        }
    }

    public TlsClientAuthType getTlsClientAuth() {
        if (clientCertAuth.isSelected()) {
            return TlsClientAuthType.CERTIFICATE;
        }
        if (clientPasswordAuth.isSelected()) {
            return TlsClientAuthType.PASSWORD;
        }
        return TlsClientAuthType.NONE;
    }

    /**
     * Changes only the id used by later stores; the child controls keep the data loaded by
     * initialize.
     */
    public void setKonnektorId(final String konnektorId) {
        this.konnektorId = konnektorId;
    }
}
