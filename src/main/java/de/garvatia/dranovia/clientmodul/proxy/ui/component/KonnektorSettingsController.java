package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConfigParam;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConnectionChangeEvent;
import de.garvatia.dranovia.clientmodul.core.config.SecurityConfigService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatus;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusHolder;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusService;
import de.garvatia.dranovia.clientmodul.core.dto.TlsClientAuthType;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.exception.CMException;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.NavigationService;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.ApplicationIconFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.validation.FieldValidationService;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.StoreType;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Konnektor settings page. Can start the update Konnektor Status service. Extends the abstract
 * controller class
 */
public class KonnektorSettingsController extends AbstractSettingsController {

    private static final Logger LOG = LoggerFactory.getLogger(KonnektorSettingsController.class);
    /**
     * Service object that will update the connection status of the Konnektor in a separate thread. This is to check
     * whether the Konnektor is connected or not.
     */
    private Service<Boolean> updateKonnektorStatusService;
    /**
     * Factory object that returns the application icon
     */
    @Inject
    private ApplicationIconFactory applicationIconFactory;

    /**
     * Service that allows reading, adding, updating, and removing configuration entries for Konnektors
     */
    @Inject
    private CmConfigService cmConfigService;

    /**
     * Service for managing the TrustStore. Pratically, Konnektor certificates are stored inside the TrustStore
     */
    @Inject
    private TrustManagerService trustManagerService;

    /**
     * Event publisher for connection change to Konnektor
     */
    @Inject
    private Event<KonnektorConnectionChangeEvent> eventPublisher;


    /**
     * Service for checking the Konnektor operational status
     */
    @Inject
    private KonnektorStatusService konnektorStatusService;

    
    /**
     * Service which helps with navigation between different pages
     */
    @Inject
    private NavigationService navigationService;

    /**
     * Service for accessing security related operations
     */
    @Inject
    private SecurityConfigService securityService;

    /**
     * Checkbox that holds the boolean value of whether this Konnektor is flagged as standard Konnektor
     */
    @FXML
    private CheckBox standardKonnektor;

    /**
     * Text field to enter the ID of the Konnektor
     */
    @FXML
    private TextField konnektorIdField;

    /**
     * Text field to enter the Konnektor domain/IP/URI
     */
    @FXML
    private TextField konnektorHostOrIpAddress;

    /**
     * Control for the TLS client authentication settings of the Konnektor
     */
    @FXML
    private ClientAuthControl konClientAuthControl;

    /**
     * Text label that represents the header of the page
     */
    @FXML
    private Label konnektorHeader;
    @FXML
    private Label konnektorTestHeader;

    /**
     * associated image view to set the status colour
     */
    @FXML
    private ImageView konnektorStatusView;

    /**
     * hbox that holds the status ImageView object. Needed to show the in progress indicator.
     */
    @FXML
    private HBox konnektorStatusBox;

    /**
     * Button to check the Konnektor status
     */
    @FXML
    private Button statusCheckButton;

    /**
     * Field that will contain a success or error message
     */
    @FXML
    private ResultMessageControl resultMessage;

    /**
     * Context IDs for Mandant, workplace, client system and user. Only the user ID may be left
     * empty.
     */
    @FXML
    private TextField contextMandantId;

    @FXML
    private TextField contextWorkplaceId;

    @FXML
    private TextField contextClientSystemId;

    @FXML
    private TextField contextUserId;

    /**
     * Its URL follows the host field, and its certificates belong to this Konnektor in the
     * truststore.
     */
    @FXML
    private CertificateControl certificateControl;


    /**
     * For framework use only. "no-arg"-constructor.
     */
    protected KonnektorSettingsController() {
    }

    /**
     * Constructor with parameters.
     *
     * @param konnektorId context identifier for the Konnektor
     */
    public KonnektorSettingsController(String konnektorId, Optional<String> successMessageOptional) {
        // Sets the ID context returned by getKonnektorIdContext() for the rest of this page.
        super(konnektorId);

        // Fields here are injected by hand, so this must run before any injected service is used
        // below, such as trustManagerService at the certificate setup.
        BeanProvider.injectFields(this);

        // Limit the input length
        konnektorHostOrIpAddress.setTextFormatter(ControlUtil.createMaxLengthTextFormatter(1024));
        // Keeps the certificate download URL in step with every later change of the host field,
        // including the one made when stored values are loaded.
        konnektorHostOrIpAddress.textProperty().addListener(
                (observable, oldValue, newValue) -> certificateControl.setUrl(newValue));

        // Set the name of the section to the title of the page
        konnektorHeader.setText("Konfigurationseinstellungen - " + konnektorId);
        konnektorTestHeader.setText(konnektorId);
        // Cannot change the name of a Konnektor after creation, only adding and deleting possible
        konnektorIdField.setDisable(true);

        // Cannot deselect standard Konnektor, must have exactly one Konnektor flagged as standard
        // End user should use other checkbox to change which Konnektor is flagged as standard
        if (standardKonnektor.isSelected()) {
            standardKonnektor.setDisable(true);
        }

        successMessageOptional.ifPresent(s -> resultMessage.setSuccess(s));

        // Set the status icon
        KonnektorStatus statusFlag = KonnektorStatusHolder.mapKonnektorStatusToFlag(konnektorId);
        // Every status other than UNCHECKED or CONNECTED is shown with the error image.
        if (statusFlag.equals(KonnektorStatus.UNCHECKED)) {
            konnektorStatusView.setImage(statusUncheckedImage);
        } else if (statusFlag.equals(KonnektorStatus.CONNECTED)) {
            konnektorStatusView.setImage(statusSuccessImage);
        } else {
            konnektorStatusView.setImage(statusErrorImage);
        }

        // Any failure here, such as a malformed URL built from the host field, is only logged. The
        // page still opens, but the certificate control may then lack its certificates, URL and
        // tooltip.
        try {
            certificateControl.initialize(trustManagerService.getCertificates(TlsPartnerType.KON, konnektorId),
                    new URL(ConfigurationUtils.buildKonnektorUri(konnektorHostOrIpAddress.getText().trim())), resultMessage);
            certificateControl.setButtonTooltip("Zertifikat vom konfigurierten Konnektor laden");

        } catch (Exception e) {
            LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Initialisieren des Konnektor-Serverzertifikats");
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    protected void initializePropertyNameOfInputFields() {
        // Each input carries its config key as user data, built from the Konnektor ID this page
        // was opened for.
        contextClientSystemId.setUserData(KonnektorConfigParam.getKonnektorClientSystemId(getKonnektorIdContext()));
        contextWorkplaceId.setUserData(KonnektorConfigParam.getKonnektorWorkplaceId(getKonnektorIdContext()));
        contextMandantId.setUserData(KonnektorConfigParam.getKonnektorMandantId(getKonnektorIdContext()));
        contextUserId.setUserData(KonnektorConfigParam.getKonnektorUserId(getKonnektorIdContext()));
        konnektorHostOrIpAddress.setUserData(KonnektorConfigParam.getKonnektorUriKey(getKonnektorIdContext()));
        konnektorIdField.setText(getKonnektorIdContext());
        konClientAuthControl.setUserData(KonnektorConfigParam.getKonnektorTlsAuthKey(getKonnektorIdContext()));
        standardKonnektor.setUserData(KonnektorConfigParam.getIsStandardKonnektorKey(getKonnektorIdContext()));
    }

    @Override
    protected List<Node> getInputFields() {
        // The ID field is not listed, so it is never written back through the generic input
        // handling.
        return Arrays.asList(contextMandantId, contextWorkplaceId, contextClientSystemId, contextUserId, konnektorHostOrIpAddress, konClientAuthControl, standardKonnektor);
    }

    @Override
    protected void updateNonTextFields(Map<String, String> props) {
        // Enum.valueOf throws if the stored auth type is missing or is not a known constant name.
        // A missing standard flag parses as false.
        konClientAuthControl.initialize(TlsPartnerType.KON, TlsClientAuthType.valueOf(props.get(KonnektorConfigParam.getKonnektorTlsAuthKey(getKonnektorIdContext()))),
                konnektorIdField.getText());
        standardKonnektor.setSelected(Boolean.parseBoolean(props.get(KonnektorConfigParam.getIsStandardKonnektorKey(getKonnektorIdContext()))));
        konnektorHostOrIpAddress.setText(extractKonnektorHostOrIpAddress(props.get(KonnektorConfigParam.getKonnektorUriKey(getKonnektorIdContext()))));
    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> props) {
        List<String> errors = new ArrayList<>();
        // Cleared so only values validated in this call are saved. After an early return the map
        // stays empty.
        props.clear();

        // Validation
        if (!FieldValidationService.validateNotEmpty(konnektorIdField, errors) || !FieldValidationService.validateKonnektorIdCharacters(konnektorIdField, errors)) {
            // With an invalid ID, no other field is validated, so only the ID errors are reported.
            return errors;
        }
        String konnektorUriString = FieldValidationService.validateKonnektorUri(konnektorHostOrIpAddress, errors);
        // An empty result means the host did not validate, so no URI key is written.
        if (!konnektorUriString.isEmpty()) {
            props.put(KonnektorConfigParam.getKonnektorUriKey(konnektorIdField.getText()), konnektorUriString);
        }

        // Standard Konnektor
        if (standardKonnektor.isSelected() && !StringUtils.equals(cmConfigService.getStandardKonnektorId(), konnektorIdField
                .getText())) {
            props.put(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorIdField.getText()), "true");
        }

        // Context IDs
        if (FieldValidationService.validateNotEmpty(contextMandantId, errors)) {
            props.put(KonnektorConfigParam.getKonnektorMandantId(konnektorIdField.getText()), contextMandantId.getText()
                    .trim());
        }

        if (FieldValidationService.validateNotEmpty(contextWorkplaceId, errors)) {
            props.put(KonnektorConfigParam.getKonnektorWorkplaceId(konnektorIdField.getText()), contextWorkplaceId.getText()
                    .trim());
        }

        if (FieldValidationService.validateNotEmpty(contextClientSystemId, errors)) {
            props.put(KonnektorConfigParam.getKonnektorClientSystemId(konnektorIdField.getText()), contextClientSystemId.getText()
                    .trim());
        }

        // The user ID is optional: blank or null input is stored as an empty string, while the
        // other three context IDs must be non-empty.
        props.put(KonnektorConfigParam.getKonnektorUserId(konnektorIdField.getText()), StringUtils.trimToEmpty(contextUserId.getText()));

        // Client auth
        props.put(KonnektorConfigParam.getKonnektorTlsAuthKey(konnektorIdField.getText()), konClientAuthControl.getTlsClientAuth().name());

        // Konnektor Server Certificate
        errors.addAll(certificateControl.validateAndGetErrors());

        // Client auth
        errors.addAll(konClientAuthControl.validateAndGetErrors());

        return errors;
    }

    @FXML
    private void deleteKonnektor() {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Konnektor \"" + getKonnektorIdContext() + "\" wirklich entfernen?",
                ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        alert.setTitle("");
        ((Stage) alert
                .getDialogPane()
                .getScene()
                .getWindow()).getIcons()
                        .addAll(applicationIconFactory.getIcon());
        alert.setHeaderText("Sind Sie sicher?");

        alert.showAndWait();

        // Only YES proceeds. NO, CANCEL or closing the dialog leave everything unchanged.
        if (alert.getResult() == ButtonType.YES) {
            List<String> errors = new ArrayList<>();
            // Standard Konnektor can only be changed by choosing another as new standard
            if (getKonnektorIdContext().equals(cmConfigService.getStandardKonnektorId())) {
                errors.add("Der Standard Konnektor kann nicht entfernt werden");
            }

            if (errors.isEmpty()) {
                try {
                    // The config is deleted first. If removing the certificates fails afterwards,
                    // the Konnektor is already gone, so the message reports a partial deletion and
                    // the page does not navigate away.
                    cmConfigService.deleteKonnektorProperties(getKonnektorIdContext());

                    try {
                        // Removes this Konnektor's client key entry under the "KON" alias, then
                        // all its truststore entries. Navigation happens only if both succeed.
                        securityService.removeEntry(StoreType.KEY_STORE, "KON", getKonnektorIdContext());
                        securityService.removeAllTruststoreEntries(getKonnektorIdContext());

                        navigationService.refresh(new KonnektorOverviewController());
                    } catch (CMException e) {
                        resultMessage.setError("Konnektor wurde gelöscht. Die Zertifikate des Konnektors konnten nicht vollständig gelöscht werden.");
                    }

                } catch (CMException e) {
                    resultMessage.setError("Konnektor konnte nicht gelöscht werden.");
                }
            } else {
                resultMessage.setErrors(errors);
            }
        }
    }

    @Override
    @FXML
    protected void onCancel() {
        super.onCancel();

        // Stays null until a status check has been started on this page.
        if (updateKonnektorStatusService != null) {
            updateKonnektorStatusService.cancel();
        }
    }

    /**
     * The method used to update the container object for status icon. It runs in a separate thread and set the status
     * icon colour by checking the Konnektor connection.
     */
    // An exception during the check is treated like an unsuccessful connection
    @FXML
    private void updateKonnektorStatus() {
        // A new service is created on each click, and the field then points at the latest one,
        // which is the one onCancel cancels.
        updateKonnektorStatusService = new Service<Boolean>() {

            @Override
            protected Task<Boolean> createTask() {

                return new Task<Boolean>() {

                    @Override
                    protected Boolean call() {
                        // Any exception during the check counts as "not connected" and is never
                        // rethrown, so the task ends either succeeded or cancelled, the two states
                        // handled below.
                        try {
                            if (checkKonnektorStatus(getKonnektorIdContext())) {
                                Platform.runLater(() -> konnektorStatusView.setImage(statusSuccessImage));
                                LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor {} Status: Verbunden", getKonnektorIdContext());
                                KonnektorStatusHolder.getKonnektorStatusMap()
                                        .put(getKonnektorIdContext(), true);
                            } else {
                                Platform.runLater(() -> konnektorStatusView.setImage(statusErrorImage));
                                LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor {} Status: Nicht verbunden", getKonnektorIdContext());
                                KonnektorStatusHolder.getKonnektorStatusMap()
                                        .put(getKonnektorIdContext(), false);
                            }
                        } catch (Exception ex) {
                            Platform.runLater(() -> konnektorStatusView.setImage(statusErrorImage));
                            LogTool.logOperation(LogTool.LogSeverity.INFO, "Konnektor {} Status: Nicht verbunden", getKonnektorIdContext());
                            KonnektorStatusHolder.getKonnektorStatusMap()
                                    .put(getKonnektorIdContext(), false);
                        }
                        // The result is always true and is not read. The real outcome is kept only
                        // in the image and the status map.
                        return true;
                    }
                };
            }
        };

        // Small spinner shown next to the status image while the check runs.
        ProgressIndicator statusCheckIndicator = new ProgressIndicator();
        statusCheckIndicator.setMaxWidth(25);
        statusCheckIndicator.setMaxHeight(25);

        konnektorStatusBox.getChildren()
                .add(statusCheckIndicator);
        // Prevents starting a second check while one runs. Both handlers below re-enable the
        // button and remove the indicator.
        statusCheckButton.setDisable(true);

        updateKonnektorStatusService.setOnCancelled(event -> {
            statusCheckButton.setDisable(false);
            konnektorStatusBox.getChildren()
                    .remove(statusCheckIndicator);
        });

        updateKonnektorStatusService.setOnSucceeded(event -> {
            statusCheckButton.setDisable(false);
            konnektorStatusBox.getChildren()
                    .remove(statusCheckIndicator);
        });

        updateKonnektorStatusService.start();
    }

    private String extractKonnektorHostOrIpAddress(String konnektorUriString) {
        URI konnektorUri = ConfigurationUtils.parseWebUri(konnektorUriString);

        if (konnektorUri != null) {
            try {
                // only append the port if it is a valid port
                ConfigurationUtils.parsePort(String.valueOf(konnektorUri.getPort()));
                return konnektorUri.getHost() + ":" + konnektorUri.getPort();
            } catch (Exception e) {
                return konnektorUri.getHost();
            }
        } else {
            // A URI that cannot be parsed leaves the host field empty.
            return "";
        }
    }

    /**
     * Certificates marked for deletion are removed by serial number before any new one is added.
     * This relies on them being X509Certificate instances.
     */
    @Override
    protected void onBeforeSaveProperties(Map<String, String> props) {
        // remove/add certificates from truststore based on certificateControl
        certificateControl.getMarkedForDeletion().forEach(certificate -> trustManagerService.removeCertificate(
                TlsPartnerType.KON, konnektorIdField.getText(),
                ((X509Certificate) certificate).getSerialNumber()));

        Certificate konnektorServerCertificate = certificateControl.getCertificate();

        // The change event is only fired when a new server certificate is added. Removals alone do
        // not fire it.
        if (konnektorServerCertificate != null) {
            trustManagerService.addCertificate(TlsPartnerType.KON,
                    konnektorServerCertificate, konnektorIdField.getText());
            // notify about the changed Konnektor connection
            eventPublisher.fire(new KonnektorConnectionChangeEvent());
        }

        // Writes the submitted client auth data to the keystore, after the truststore changes
        // above.
        konClientAuthControl.storeSubmittedValues(); //write all client auth data to keystore

        // The old standard is cleared only now that the page has validated and is being saved.
        if (Boolean.parseBoolean(props.get(KonnektorConfigParam.getIsStandardKonnektorKey(konnektorIdField.getText())))) {
            cmConfigService.setCurrentStandardKonnektorFalse(konnektorIdField.getText());
        }
    }

    @Override
    protected void afterSaveProperties() {
        // Refresh the Konnektor status
        konnektorStatusReset();

        // Refresh the page
        KonnektorSettingsController controller = new KonnektorSettingsController(konnektorIdField.getText(),
                Optional.of("Die Einstellungen wurden erfolgreich gespeichert."));

        navigationService.refresh(controller);

        // The check is started on the new controller, because it is the one now shown.
        controller.updateKonnektorStatus();
    }

    /**
     * The cached status is dropped before the new controller is built, so its constructor does not
     * show the status from before the save.
     */
    private void konnektorStatusReset() {
        KonnektorStatusHolder.getKonnektorStatusMap()
                .remove(konnektorIdField.getText());
    }

}
