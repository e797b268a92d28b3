/*
 * Connects the general connector settings screen to a flat property map and to the API-user
 * credential store. The constructor installs integer formatters on the numeric fields, and
 * initializePropertyNameOfInputFields tags each mapped control with its property key as user data.
 * updateNonTextFields reads the check boxes from the map by those keys and fills the API user name
 * and password from KeyManagerService. validateAndGetErrors writes each value that passes
 * FieldValidationService into the map and collects messages for the rest. onBeforeSaveProperties
 * then adds, replaces or removes the API credentials separately, because they are never put into
 * the map.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.dto.Credentials;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.validation.FieldValidationService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;

public class GeneralKonnektorSettingsController extends AbstractSettingsController {

    @Inject
    private CmConfigService cmConfigService;

    /**
     * Store for the API_USER credentials: updateNonTextFields reads them, and
     * onBeforeSaveProperties adds, replaces or removes them.
     */
    @Inject
    private KeyManagerService keyManagerService;
    
    /**
     * Like the other numeric text fields listed in the constructor, this field gets an integer
     * text formatter and carries its property key as user data.
     */
    @FXML
    private TextField konnektorConnectionTimeout;

    @FXML
    private TextField konnektorReceiveTimeout;

    @FXML
    private TextField konnektorDvdCacheMaxTtl;

    @FXML
    private TextField konnektorVzdCacheMaxTtl;

    @FXML
    private TextField konnektorVzdPoolSize;

    @FXML
    private TextField konnektorCertificatesToIccsnCacheMaxTtl;

    @FXML
    private TextField konnektorNtpUpdateDelay;

    /**
     * Check box states are saved as the strings true or false with no validation, and are read
     * back with Boolean.parseBoolean.
     */
    @FXML
    private CheckBox logOperation;

    @FXML
    private CheckBox debugMode;
    
    @FXML
    private CheckBox logRequests;

    @FXML
    private TextField logRetainDays;

    @FXML
    private Label httpPortLabel;

    @FXML
    private TextField httpPort;

    @FXML
    private Label httpsPortLabel;

    @FXML
    private TextField httpsPort;

    @FXML
    private Label apiUserLabel;

    /**
     * apiUser and apiPass get no property key, and their text never enters the property map; it is
     * loaded from and saved to KeyManagerService.
     */
    @FXML
    private TextField apiUser;

    @FXML
    private Label apiPAssLabel;

    @FXML
    private PasswordField apiPass;
    
    @FXML
    private CheckBox sendMailInCaseOfSignatureError;	
	
    
    public GeneralKonnektorSettingsController() {
        BeanProvider.injectFields(this);
                
        List<TextField> integerFields = Arrays.asList(
        		konnektorConnectionTimeout,
        		konnektorReceiveTimeout,
        		konnektorDvdCacheMaxTtl,
        		konnektorVzdCacheMaxTtl,
        		konnektorVzdPoolSize,
        		konnektorCertificatesToIccsnCacheMaxTtl,
        		konnektorNtpUpdateDelay,
        		logRetainDays,
        		httpPort,
                httpsPort);
        
        integerFields.forEach(f -> f.setTextFormatter(ControlUtil.createIntegerTextFormatter()));
    }

    /**
     * Stores each control's property key as its user data. updateNonTextFields reads these keys
     * back through getUserData().toString(), so this must run first. Otherwise getUserData()
     * returns null and the call throws.
     */
    @Override
    protected void initializePropertyNameOfInputFields() {
        this.konnektorConnectionTimeout.setUserData("clientmodul.core.general.konnektor.connection.timeout");
    	this.konnektorConnectionTimeout.setUserData("clientmodul.core.general.konnektor.connection.timeout");
        this.konnektorReceiveTimeout.setUserData("clientmodul.core.general.konnektor.receive.timeout");
        this.konnektorDvdCacheMaxTtl.setUserData("clientmodul.core.general.konnektor.dvd.cache.maxTtl");
        this.konnektorVzdCacheMaxTtl.setUserData("clientmodul.core.general.konnektor.vzd.cache.maxTtl");
        this.konnektorVzdPoolSize.setUserData("clientmodul.core.general.konnektor.vzd.poolSize");
        this.konnektorCertificatesToIccsnCacheMaxTtl.setUserData("clientmodul.core.general.konnektor.certificates.cache.maxTtl");
        this.konnektorNtpUpdateDelay.setUserData("clientmodul.core.general.konnektor.ntp.updateDelay");
        this.logOperation.setUserData("clientmodul.core.log.operation");
        this.logRequests.setUserData("clientmodul.core.log.requests");
        this.debugMode.setUserData("clientmodul.core.debugmode");
        this.logRetainDays.setUserData("clientmodul.core.log.retainDays");
        this.httpPort.setUserData("clientmodul.webserver.http.port");
        this.httpsPort.setUserData("clientmodul.webserver.https.port");
        this.sendMailInCaseOfSignatureError.setUserData("clientmodul.core.general.kas.sendMailInCaseOfSignatureError");
    }

    /**
     * Lists every input control, including the API user fields; the labels are not part of it.
     */
    @Override
    protected List<Node> getInputFields() {
        return Arrays.asList(
                this.konnektorConnectionTimeout,
                this.konnektorReceiveTimeout,
                this.konnektorDvdCacheMaxTtl,
                this.konnektorVzdCacheMaxTtl,
                this.konnektorVzdPoolSize,
                this.konnektorCertificatesToIccsnCacheMaxTtl,
                this.konnektorNtpUpdateDelay,
                this.sendMailInCaseOfSignatureError,
                this.logOperation,
                this.logRequests,
                this.debugMode,
                this.logRetainDays,
                this.httpPort,
                this.httpsPort,
                this.apiUser,
                this.apiPass
                );
    }

    @Override
    protected void updateNonTextFields(Map<String, String> props) {
    	// Boolean.parseBoolean turns a missing key into false, so an absent flag shows as
    	// unchecked. Only the text true, in any letter case, selects a box.
    	this.sendMailInCaseOfSignatureError.setSelected(Boolean.parseBoolean(props.get(this.sendMailInCaseOfSignatureError.getUserData().toString())));
        this.logOperation.setSelected(Boolean.parseBoolean(props.get(this.logOperation.getUserData().toString())));
        this.logRequests.setSelected(Boolean.parseBoolean(props.get(this.logRequests.getUserData().toString())));
        this.debugMode.setSelected(Boolean.parseBoolean(props.get(this.debugMode.getUserData().toString())));

        // The two API fields are filled only if an API_USER entry exists; otherwise they keep
        // their current text.
        this.keyManagerService.getCredentials(TlsPartnerType.API_USER)
                .ifPresent(credentials -> {
                    this.apiUser.setText(credentials.getUsername());
                    this.apiPass.setText(credentials.getPassword());
                });
    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> props) {
        // Errors accumulate in the order of the checks below, and no failed check returns early,
        // so one call reports every invalid field together.
        List<String> errors = new ArrayList<>();

        // A value goes into props only when its check passes. A failing field leaves any existing
        // entry for its key unchanged, so an invalid edit does not overwrite the previous setting.
        if (FieldValidationService.validateTimeout(this.konnektorConnectionTimeout, errors)) {
            props.put("clientmodul.core.general.konnektor.connection.timeout", this.konnektorConnectionTimeout.getText().trim());
        }
        if (FieldValidationService.validateTimeout(this.konnektorReceiveTimeout, errors)) {
            props.put("clientmodul.core.general.konnektor.receive.timeout", this.konnektorReceiveTimeout.getText().trim());
        }
        if (FieldValidationService.validateTimeout(this.konnektorDvdCacheMaxTtl, errors)) {
            props.put("clientmodul.core.general.konnektor.dvd.cache.maxTtl", this.konnektorDvdCacheMaxTtl.getText().trim());
        }
        if (FieldValidationService.validateTimeout(this.konnektorVzdCacheMaxTtl, errors)) {
            props.put("clientmodul.core.general.konnektor.vzd.cache.maxTtl", this.konnektorVzdCacheMaxTtl.getText().trim());
        }
        // Pool size is checked with the bounds 1 and 20. For example, typing 25 adds an error and
        // leaves the stored pool size as it was.
        if (FieldValidationService.validateInt(this.konnektorVzdPoolSize, 1, 20, "poolSize", errors)) {
            props.put("clientmodul.core.general.konnektor.vzd.poolSize", this.konnektorVzdPoolSize.getText().trim());
        }
        // The certificate cache TTL uses the bounds 1 and 60 and the error label maxTtl.
        if (FieldValidationService.validateInt(this.konnektorCertificatesToIccsnCacheMaxTtl, 1, 60, "maxTtl", errors)) {
            props.put("clientmodul.core.general.konnektor.certificates.cache.maxTtl", this.konnektorCertificatesToIccsnCacheMaxTtl.getText().trim());
        }
        if (FieldValidationService.validateTimeout(this.konnektorNtpUpdateDelay, errors)) {
            props.put("clientmodul.core.general.konnektor.ntp.updateDelay", this.konnektorNtpUpdateDelay.getText().trim());
        }
        // Both ports go through validatePort, and each is stored only if its own check passes.
        if (FieldValidationService.validatePort(this.httpPort, errors)) {
        	props.put("clientmodul.webserver.http.port", this.httpPort.getText().trim());
        }
        if (FieldValidationService.validatePort(this.httpsPort, errors)) {
        	props.put("clientmodul.webserver.https.port", this.httpsPort.getText().trim());
        }

        // Check boxes are always written, as the literal strings true or false.
        props.put("clientmodul.core.general.kas.sendMailInCaseOfSignatureError", Boolean.toString(this.sendMailInCaseOfSignatureError.isSelected()));
        props.put("clientmodul.core.log.operation", Boolean.toString(this.logOperation.isSelected()));
        props.put("clientmodul.core.log.requests", Boolean.toString(this.logRequests.isSelected()));
        props.put("clientmodul.core.debugmode", Boolean.toString(this.debugMode.isSelected()));

        // Log retention uses the bounds 1 and 300.
        if (FieldValidationService.validateInt(this.logRetainDays, 1, 300, "logRetainDays", errors)) {
            props.put("clientmodul.core.log.retainDays", this.logRetainDays.getText().trim());
        }

        // Only validates the API credentials; they are not put into props and are persisted in
        // onBeforeSaveProperties.
        FieldValidationService.validateApiUser(this.apiUser, this.apiPass, errors);

        return errors;
    }
    
    @Override
    protected void onBeforeSaveProperties(Map<String, String> props) {
        // A missing API_USER entry is treated below as an empty user name and an empty password.
        Credentials credentials = this.keyManagerService.getCredentials(TlsPartnerType.API_USER)
                .orElse(null);

        // Clearing both fields deletes an existing entry. StringUtils.isBlank also counts text of
        // only whitespace as cleared.
        if (credentials != null && StringUtils.isBlank(this.apiUser.getText()) && StringUtils.isBlank(this.apiPass.getText())) {
            this.keyManagerService.removeEntry(TlsPartnerType.API_USER);
        } else if (!this.apiUser.getText().equals(credentials == null ? "" : credentials.getUsername())
                || !this.apiPass.getText().equals(credentials == null ? "" : credentials.getPassword())) {
            // A change in either field rewrites the whole entry. With nothing stored, user name
            // admin and an empty password differ from the empty defaults and are saved. If nothing
            // is stored and both fields are empty, neither branch runs and nothing is written.
            this.keyManagerService.addCredentials(TlsPartnerType.API_USER,
                    new Credentials(this.apiUser.getText(), this.apiPass.getText()));
        }
    }
}
