/*
 * Edits the proxy's SMTP and POP3 ports, their server and client timeouts and the Kas timeout as
 * integer-only text fields. When the proxy is enabled, each field is tagged with its configuration
 * key; otherwise every label, field and the submit button are disabled. On validation each field
 * is checked on its own and all errors are collected. Only valid values are written, trimmed, into
 * the given property map under the same keys.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ProxyDependentComponent;
import de.garvatia.dranovia.clientmodul.proxy.ui.validation.FieldValidationService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class ProxySettingsController extends AbstractSettingsController implements ProxyDependentComponent {

    @Inject
    private CmConfigService cmConfigService;

    @FXML
    private Label proxySmtpPortLabel;

    @FXML
    private TextField proxySmtpPort;

    @FXML
    private Label proxyPop3PortLabel;

    @FXML
    private TextField proxyPop3Port;

    @FXML
    private Label proxySmtpTimeoutServerLabel;

    @FXML
    private TextField proxySmtpTimeoutServer;

    @FXML
    private Label proxySmtpTimeoutClientLabel;

    @FXML
    private TextField proxySmtpTimeoutClient;

    @FXML
    private Label proxyPop3TimeoutServerLabel;

    @FXML
    private TextField proxyPop3TimeoutServer;

    @FXML
    private Label proxyPop3TimeoutClientLabel;

    @FXML
    private TextField proxyPop3TimeoutClient;

    @FXML
    private Label proxyKasTimeoutClientLabel;

    @FXML
    private TextField proxyKasTimeoutClient;

    @FXML
    private Button submitBtn;

    public ProxySettingsController() {
        // Created with new, so CDI fields are injected explicitly first; each field from
        // getTextInputFields then accepts only integer input.
        BeanProvider.injectFields(this);
        getTextInputFields().forEach(f -> f.setTextFormatter(ControlUtil.createIntegerTextFormatter()));
    }

    @Override
    protected void initializePropertyNameOfInputFields() {
        if(isProxyEnabled(cmConfigService)) {
            proxySmtpPort.setUserData("clientmodul.proxy.smtp.port");
            proxyPop3Port.setUserData("clientmodul.proxy.pop3.port");
            proxySmtpTimeoutServer.setUserData("clientmodul.proxy.smtp.timeout.server");
            proxySmtpTimeoutClient.setUserData("clientmodul.proxy.smtp.timeout.client");
            proxyPop3TimeoutServer.setUserData("clientmodul.proxy.pop3.timeout.server");
            proxyPop3TimeoutClient.setUserData("clientmodul.proxy.pop3.timeout.client");
            proxyKasTimeoutClient.setUserData("clientmodul.core.general.kas.timeout");
        } else {
            proxySmtpPortLabel.setDisable(true);
            proxySmtpPort.setDisable(true);
            proxyPop3PortLabel.setDisable(true);
            proxyPop3Port.setDisable(true);
            proxySmtpTimeoutServerLabel.setDisable(true);
            proxySmtpTimeoutServer.setDisable(true);
            proxySmtpTimeoutClientLabel.setDisable(true);
            proxySmtpTimeoutClient.setDisable(true);
            proxyPop3TimeoutServerLabel.setDisable(true);
            proxyPop3TimeoutServer.setDisable(true);
            proxyPop3TimeoutClientLabel.setDisable(true);
            proxyPop3TimeoutClient.setDisable(true);
            proxyKasTimeoutClientLabel.setDisable(true);
            proxyKasTimeoutClient.setDisable(true);
            submitBtn.setDisable(true);
        }
    }

    @Override
    protected List<Node> getInputFields() {
        return Arrays.asList(proxySmtpPort, proxyPop3Port, proxySmtpTimeoutServer, proxySmtpTimeoutClient,
                proxyPop3TimeoutServer, proxyPop3TimeoutClient, proxyKasTimeoutClient);
    }

    @Override
    protected void updateNonTextFields(Map<String, String> props) {

    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> props) {
        // Every check runs even after a failure, so all errors are reported at once, and a failing
        // field is left out of props. Example: SMTP port " 25 " passing and a POP3 port rejected
        // by validatePort yield props with clientmodul.proxy.smtp.port=25 plus the POP3 messages
        // in errors.
        List<String> errors = new ArrayList<>();

        // Ports go through validatePort and the five timeouts through validateTimeout; each
        // appends its own messages to errors.
        if (FieldValidationService.validatePort(proxySmtpPort, errors)) {
            props.put("clientmodul.proxy.smtp.port", proxySmtpPort.getText().trim());
        }

        if (FieldValidationService.validatePort(proxyPop3Port, errors)) {
            props.put("clientmodul.proxy.pop3.port", proxyPop3Port.getText().trim());
        }

        if (FieldValidationService.validateTimeout(proxySmtpTimeoutServer, errors)) {
            props.put("clientmodul.proxy.smtp.timeout.server", proxySmtpTimeoutServer.getText().trim());
        }

        if (FieldValidationService.validateTimeout(proxySmtpTimeoutClient, errors)) {
            props.put("clientmodul.proxy.smtp.timeout.client", proxySmtpTimeoutClient.getText().trim());
        }

        if (FieldValidationService.validateTimeout(proxyPop3TimeoutServer, errors)) {
            props.put("clientmodul.proxy.pop3.timeout.server", proxyPop3TimeoutServer.getText().trim());
        }

        if (FieldValidationService.validateTimeout(proxyPop3TimeoutClient, errors)) {
            props.put("clientmodul.proxy.pop3.timeout.client", proxyPop3TimeoutClient.getText().trim());
        }

        // Stored under the core Kas timeout key, the same key set in
        // initializePropertyNameOfInputFields.
        if (FieldValidationService.validateTimeout(proxyKasTimeoutClient, errors)) {
            props.put("clientmodul.core.general.kas.timeout", proxyKasTimeoutClient.getText().trim());
        }

        return errors;
    }
}
