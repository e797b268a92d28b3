/*
 * Shows a three-way TLS choice for the proxy (none, TLS, TLS with client certificate) and a client
 * certificate upload that is enabled only for the third option. The constructor wires the parts
 * together, then initialize sets the selection from a stored ProxyTlsType or locks the radio
 * buttons when no proxy is enabled. On submit, callers run validateAndGetErrors, then
 * storeSubmittedValues and getProxyTlsType; the stored certificate goes to the trust manager under
 * the CLIENT partner type.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.dto.TlsPartnerType;
import de.garvatia.dranovia.clientmodul.core.tls.TrustManagerService;
import de.garvatia.dranovia.clientmodul.proxy.dto.ProxyTlsType;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ProxyDependentComponent;

import jakarta.inject.Inject;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.VBox;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class ProxyTlsSettingsControl extends VBox implements ProxyDependentComponent {

	@Inject
	private TrustManagerService trustManagerService;
	@Inject
	private CmConfigService cmConfigService;

	@FXML private RadioButton tlsDisabled;
	@FXML private RadioButton tlsEnabled;
	@FXML private RadioButton tlsClientCertAuth;
	@FXML private CertificateUploadControl clientCertificateUploadControl;

	public ProxyTlsSettingsControl() {
		// Fields must be injected before the certificate lookup at the end of the constructor, and
		// the control loaded before any @FXML field is used.
		BeanProvider.injectFields(this);
		ControlUtil.loadControl(this);
		// Runs once so the upload control starts in the right state; the listener below only
		// reacts to later changes.
		updateEnabledStates();
		tlsClientCertAuth.selectedProperty().addListener((observable, oldValue, newValue) -> updateEnabledStates());
		clientCertificateUploadControl
				.initialize(trustManagerService.getCertificate(TlsPartnerType.CLIENT).orElse(null));
	}

	private void updateEnabledStates() {
		clientCertificateUploadControl.setDisable(!tlsClientCertAuth.isSelected());
	}

	/**
	 * Only when a proxy is enabled is the upload control made mandatory, bound so it follows the
	 * client-certificate choice; otherwise the buttons are disabled and no selection is set.
	 */
	public void initialize(ProxyTlsType proxyTlsType) {
		if (isProxyEnabled(cmConfigService)) {
			tlsDisabled.setSelected(proxyTlsType == ProxyTlsType.NONE);
			tlsEnabled.setSelected(proxyTlsType == ProxyTlsType.TLS);
			tlsClientCertAuth.setSelected(proxyTlsType == ProxyTlsType.TLS_CLIENT_CERTIFICATE);
			clientCertificateUploadControl
					.mandatoryProperty()
					.bind(tlsClientCertAuth.selectedProperty());
		} else {
			tlsDisabled.setDisable(true);
			tlsEnabled.setDisable(true);
			tlsClientCertAuth.setDisable(true);
		}
	}

	/**
	 * The certificate is checked only when client-certificate auth is chosen, so the other options
	 * always yield an empty list.
	 */
	public List<String> validateAndGetErrors() {
		List<String> errors = new ArrayList<>();
		if (tlsClientCertAuth.isSelected()) {
			errors.addAll(clientCertificateUploadControl.validateAndGetErrors(false));
		}
		return errors;
	}

	public void storeSubmittedValues() {
		// A null certificate is skipped, so nothing is stored when no upload was made.
		if (tlsClientCertAuth.isSelected()) {
			Certificate clientCertificate = clientCertificateUploadControl.getCertificate();
			if (clientCertificate != null) {
				trustManagerService.addCertificate(TlsPartnerType.CLIENT, clientCertificate);
			}
		}
	}

	/**
	 * Client-certificate auth wins over plain TLS; with neither selected, including when nothing
	 * is selected at all, the result is NONE.
	 */
	public ProxyTlsType getProxyTlsType() {
		if (tlsClientCertAuth.isSelected()) {
			return ProxyTlsType.TLS_CLIENT_CERTIFICATE;
		}
		if (tlsEnabled.isSelected()) {
			return ProxyTlsType.TLS;
		}
		return ProxyTlsType.NONE;
	}
}
