package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.KonnektorConnectionChangeEvent;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.dto.ProxyTlsType;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller für die TLS-Einstellungen im Client-Modul.
 * Steuert die Anzeige und das Speichern der TLS-relevanten Einstellungen.
 */
public class TlsSettingsController extends AbstractSettingsController {

    private final static Logger LOG = LoggerFactory.getLogger(TlsSettingsController.class);

    @Inject
    private TrustManagerService trustManagerService;

    @Inject
    private KeyManagerService keyManagerService;

    @Inject
    private Event<KonnektorConnectionChangeEvent> eventPublisher;

    @FXML
    private FDCertificateControl fdPrivateKeyCertificateControl;

    @FXML
    private ProxyTlsSettingsControl proxyTlsSettingsControl;

    @FXML
    private TLSServerCertificateControl tlsServerCertificateControl;

    /**
     * Initialisiert die Eingabefelder mit den aktuellen TLS-Einstellungen.
     */
    @Override
    protected void initializePropertyNameOfInputFields() {
        // The FD client certificate chain, or null when none is stored.
        fdPrivateKeyCertificateControl.initialize(keyManagerService.getClientCertificate(TlsPartnerType.FD).orElse(null));
        // The user data carries the property key that updateNonTextFields and validateAndGetErrors
        // use for this control.
        proxyTlsSettingsControl.setUserData("clientmodul.proxy.tls");
        tlsServerCertificateControl.initialize(keyManagerService.getHttpsServerCertificate(), resultMessage);
    }

    /**
     * Liefert die relevanten Input-Felder für die TLS-Einstellungen.
     *
     * @return Liste der Input-Felder
     */
    @Override
    protected List<Node> getInputFields() {
        return Arrays.asList(
                proxyTlsSettingsControl
        );
    }

    /**
     * Aktualisiert Felder, die keine reinen Text-Inputs sind.
     *
     * @param props Properties
     */
    @Override
    protected void updateNonTextFields(final Map<String, String> props) {
        // valueOf throws if the property is missing or is not a ProxyTlsType name.
        proxyTlsSettingsControl.initialize(ProxyTlsType.valueOf(props.get("clientmodul.proxy.tls")));
    }

    /**
     * Validiert die TLS-Einstellungen und liefert eine Liste von Fehlern.
     *
     * @param props Properties
     * @return Liste der Fehlermeldungen
     */
    @Override
    protected List<String> validateAndGetErrors(final Map<String, String> props) {
        final List<String> errors = new ArrayList<>();
        errors.addAll(proxyTlsSettingsControl.validateAndGetErrors());
        // Validation also writes the selected TLS type back into props, whether or not errors were
        // found.
        props.put("clientmodul.proxy.tls", proxyTlsSettingsControl.getProxyTlsType().name());
        return errors;
    }

    /**
     * Wird vor dem Speichern der Properties aufgerufen.
     * Uebernimmt die Werte aus der Proxy-TLS-Settings-Control.
     *
     * @param props Properties
     */
    @Override
    protected void onBeforeSaveProperties(final Map<String, String> props) {
        proxyTlsSettingsControl.storeSubmittedValues();
    }

    /**
     * Wird beim Absenden der Einstellungen aufgerufen.
     * Führt ggf. eine Löschung des FD-Zertifikats durch und ruft die Basisimplementierung auf.
     */
    @Override
    protected void onSubmit() {
        try {
            // Deleting the FD certificate requires explicit confirmation.
            if (fdPrivateKeyCertificateControl.isDeleteCert()) {
                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", ButtonType.NEXT, ButtonType.CANCEL);
                alert.setTitle("");
                alert.setContentText("Das aktuell genutzte Fachdienst-Zertifikat wird aus dem lokalen Keystore gelöscht. Es kann nicht lokal gespeichert oder wieder eingespielt werden. Ein neues Zertikat wird beim nächsten Aufbau einer TLS-Verbindung mit dem Fachdienst automatisch abgerufen. Die Änderungen werden mit dem Speichern der Einstellungen wirksam.");
                alert.setHeaderText("Sind Sie sicher?");
                alert.showAndWait();
                // Any answer other than NEXT, including closing the dialog, resets the delete
                // request and returns. In that case neither the server certificate nor the
                // settings are saved.
                if (alert.getResult() != ButtonType.NEXT) {
                    fdPrivateKeyCertificateControl.setDeleteCert(false);
                    fdPrivateKeyCertificateControl.resetTextField();
                    return;
                }
                // The FD entry is removed before the server certificate and properties are stored.
                keyManagerService.removeEntry(TlsPartnerType.FD);
            }
            tlsServerCertificateControl.storeSubmittedValues();
            super.onSubmit();
        } catch (final Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Speichern der Konfiguration");
            LOG.error(ExceptionUtils.getStackTrace(e));
            resultMessage.setError(e.getMessage());
        }
    }


}
