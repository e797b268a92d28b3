/*
 * Backs the form for creating a new Konnektor configuration. The host field is wired to a
 * CertificateControl so the server certificate can be fetched from the typed address.
 * validateAndGetErrors checks the entered values and writes them into the given properties map
 * under keys built from the Konnektor id. onBeforeSaveProperties trusts the fetched certificate
 * for that id, announces a connection change and hands over the standard flag. afterSaveProperties
 * opens the settings view of the new Konnektor with a success message.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConnectionChangeEvent;
import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.NavigationService;
import de.garvatia.dranovia.clientmodul.proxy.ui.validation.FieldValidationService;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateKonnektorSettingsController extends AbstractSettingsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateKonnektorSettingsController.class);

    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private TrustManagerService trustManagerService;

    @Inject
    private Event<KonnektorConnectionChangeEvent> eventPublisher;

    @Inject
    private NavigationService navigationService;

    @FXML
    private CheckBox standardKonnektor;

    @FXML
    private TextField konnektorId;

    @FXML
    private TextField konnektorHostOrIpAddress;

    @FXML
    private ClientAuthControl konClientAuthControl;

    @FXML
    private TextField contextMandantId;

    @FXML
    private TextField contextWorkplaceId;

    @FXML
    private TextField contextClientSystemId;

    @FXML
    private TextField contextUserId; //optional

    @FXML
    private Button downloadServerCertButton;

    @FXML
    private CertificateControl certificateControl;

    public CreateKonnektorSettingsController() {
        // With no standard Konnektor yet, the checkbox is forced on and locked, so the first
        // Konnektor becomes the standard.
        if (cmConfigService.getStandardKonnektorId() == null) {
            this.standardKonnektor.setSelected(true);
            this.standardKonnektor.setDisable(true);
        }
        try {
            // Keeps the certificate control's URL in step with every edit of the host field.
            konnektorHostOrIpAddress.textProperty().addListener(
                (observable, oldValue, newValue) -> certificateControl.setUrl(newValue));
            // The initial URL is built from the trimmed host text; any failure, such as a
            // malformed URL, is logged and not rethrown.
            certificateControl.initialize(Collections.emptyList(),
                new URL(ConfigurationUtils.buildKonnektorUri(konnektorHostOrIpAddress.getText().trim())),resultMessage);
            certificateControl.setButtonTooltip("Zertifikat vom konfigurierten Konnektor laden");
        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Initialisieren des "
                + "Konnektor-Serverzertifikats");
            LOGGER.error(ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    protected void initializePropertyNameOfInputFields() {

    }

    @Override
    protected void updateNonTextFields(Map<String, String> props) {
        // Resets the client-auth control to the Konnektor partner type with no client
        // authentication for the current id; the props argument is not consulted.
        konClientAuthControl.initialize(TlsPartnerType.KON, TlsClientAuthType.NONE, konnektorId.getText());

    }

    @Override
    protected List<Node> getInputFields() {
        return Arrays.asList(contextMandantId, contextWorkplaceId, contextClientSystemId, contextUserId,
            konnektorHostOrIpAddress, konClientAuthControl);
    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> props) {
        final List<String> errors = new ArrayList<>();
        // Short-circuit: only when the id is non-empty, not yet used and made of allowed
        // characters are the other fields checked and written, since every key below is built from
        // that id. Otherwise only the id errors come back and props stays untouched.
        if (FieldValidationService.validateNotEmpty(konnektorId, errors)
            && FieldValidationService.validateUniqueKonnektorId(cmConfigService, konnektorId, errors)
            && FieldValidationService.validateKonnektorIdCharacters(konnektorId, errors)) {
            final String konnektorUriString = FieldValidationService.validateKonnektorUri(konnektorHostOrIpAddress,
                errors);
            // An empty URI string is not stored.
            if (! konnektorUriString.isEmpty()) {
                props.put(KonnektorConfigParam.getKonnektorUriKey(konnektorId.getText()), konnektorUriString);
            }
            // Each required context field is stored trimmed only if it passed its non-empty check;
            // a failed check contributes its error instead.
            if (FieldValidationService.validateNotEmpty(contextMandantId, errors)) {
                props.put(KonnektorConfigParam.getKonnektorMandantId(konnektorId.getText()), contextMandantId.getText()
                    .trim());
            }
            if (FieldValidationService.validateNotEmpty(contextWorkplaceId, errors)) {
                props.put(KonnektorConfigParam.getKonnektorWorkplaceId(konnektorId.getText()), contextWorkplaceId
                    .getText().trim());
            }
            if (FieldValidationService.validateNotEmpty(contextClientSystemId, errors)) {
                props.put(KonnektorConfigParam.getKonnektorClientSystemId(konnektorId.getText()), contextClientSystemId
                    .getText().trim());
            }
            // optional
            props.put(KonnektorConfigParam.getKonnektorUserId(konnektorId.getText()), StringUtils.trimToEmpty(
                contextUserId.getText()));
            // The standard flag is 'true' when no standard exists yet, matching the locked
            // checkbox, or when the box is ticked, and 'false' otherwise.
            if (cmConfigService.getStandardKonnektorId() == null) {
                props.put(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorId.getText()), "true");
            } else if (standardKonnektor.isSelected()) {
                props.put(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorId.getText()), "true");
            } else {
                 props.put(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorId.getText()), "false");
            }
            // Certificate and client-auth errors join the same list, so the caller sees every
            // problem at once.
            errors.addAll(certificateControl.validateAndGetErrors());

            // The id is passed first so the client-auth control validates for this new Konnektor.
            // The TLS auth type is stored even if that validation reported errors.
            konClientAuthControl.setKonnektorId(konnektorId.getText());
            errors.addAll(konClientAuthControl.validateAndGetErrors());
            props.put(KonnektorConfigParam.getKonnektorTlsAuthKey(konnektorId.getText()), konClientAuthControl.getTlsClientAuth().name());
        }
        return errors;
    }

    @Override
    protected void onBeforeSaveProperties(Map<String, String> props) {
        // Only a fetched certificate is added to the trust manager under the new id, and only then
        // is a connection change event fired.
        Certificate konnektorServerCertificate = certificateControl.getCertificate();
        if (null != konnektorServerCertificate) {
            trustManagerService.addCertificate(TlsPartnerType.KON, konnektorServerCertificate, konnektorId.getText());
            eventPublisher.fire(new KonnektorConnectionChangeEvent());
        }
        // Client-auth values are stored whether or not a certificate was present.
        konClientAuthControl.storeSubmittedValues();
        // When a standard already exists and this Konnektor is ticked, the service is asked to
        // clear the current standard flag, with the new id passed along. With no prior standard,
        // there is nothing to clear.
        if ( cmConfigService.getStandardKonnektorId() != null && standardKonnektor.isSelected() ) {
            cmConfigService.setCurrentStandardKonnektorFalse( konnektorId.getText() );
        }
    }

    @Override
    protected void afterSaveProperties() {
        // Reloads the view as the settings page of the Konnektor just saved, carrying the success
        // message.
        navigationService.refresh(new KonnektorSettingsController(konnektorId.getText(),
            Optional.of("Die Einstellungen wurden erfolgreich gespeichert.")));
    }
}
