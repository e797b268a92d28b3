package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.dto.TlsServerCertCrypt;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.images.factories.ApplicationIconFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;
import de.garvatia.dranovia.clientmodul.util.be.tls.TlsUtils;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller des Controls für das TLS-Serverzertifikat.
 * <p>
 * Ermöglicht das Laden, Erstellen und Herunterladen des Serverzertifikats.
 */
public class TLSServerCertificateControl extends VBox {
	/**
	 * Labels for the two combo boxes mapped to their values. The combo boxes hold only the labels,
	 * and getDurationValue and getCryptByString map a label back to its value by exact match.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(FDCertificateControl.class);
	private final static String CN_REGEX = "^[a-zA-Z0-9.-]{1,64}$";
	private final static String GENERATE_BTN_TEXT = "Generieren";
	private final static String SAVE_BTN_TEXT = "Speichern";
	private final static String IMPORT_BTN_TEXT = "Importieren";

	// Wertebereiche der Combo-Boxen
	private final static List<Pair<String, Integer>> DURATIONS = List.of(
			new ImmutablePair<>("2 Jahre", 2),
			new ImmutablePair<>("3 Jahre", 3),
			new ImmutablePair<>("4 Jahre", 4)
	);
	/**
	 * The first entry, RSA-3072, is preselected in the generate popup.
	 */
	private final static List<Pair<String, TlsServerCertCrypt>> KEY_TYPES = List.of(
			new ImmutablePair<>("RSA-3072", TlsServerCertCrypt.RSA),
			new ImmutablePair<>("ECC-256", TlsServerCertCrypt.ECC)
	);
	// Popups der Download- und Load-Funktion
	private final ConfigurablePopupPane<VBox> exportOverlay;
	private final ConfigurablePopupPane<VBox> loadOverlay;
	@FXML
	private TextField tfCertificate;
	@FXML
	private Button btnDownload;
	@FXML
	private Button btnSearch;
	@FXML
	private Button btnGenerate;
	@FXML
	private Label lblCertInfo;
	private ResultMessageControl resultControl;
	/**
	 * The certificate currently stored in the keystore and offered for download. It may be null
	 * until something has been stored.
	 */
	private Certificate currentCertificate;
	// Neues generiertes oder importiertes Zertifikat
	private Pair<PrivateKey, X509Certificate> newCertificate;
	@Inject
	private ApplicationIconFactory applicationIconFactory;
	@Inject
	private KeyManagerService keyManagerService;

	/**
	 * Konstruktor injiziert Services und erstellt die Popups.
	 */
	public TLSServerCertificateControl() {
		super();
		// Fields must be injected before the popups are built, because each popup reads
		// applicationIconFactory for its icon.
		BeanProvider.injectFields(this);
		ControlUtil.loadControl(this);
		this.exportOverlay = createExportOverlay();
		// Save and import start disabled and are enabled only once a path is typed or a file is
		// chosen.
		this.exportOverlay.disableEventButton(SAVE_BTN_TEXT);
		this.loadOverlay = createLoadOverlay();
		this.loadOverlay.disableEventButton(IMPORT_BTN_TEXT);

	}

	/**
	 * Initialisiert das Control mit dem Serverzertifikat und ResultMessageControl.
	 *
	 * @param httpsServerCertificate Serverzertifikat.
	 * @param resultControl          Ergebnis-Control.
	 */
	public void initialize(final Certificate httpsServerCertificate, final ResultMessageControl resultControl) {
		this.lblCertInfo.getStyleClass().add("info-label");
		this.tfCertificate.setPromptText(null);
		this.resultControl = resultControl;
		this.currentCertificate = httpsServerCertificate;
		// A null certificate passes the cast and shows "Kein Zertifikat vorhanden".
		updateCertInfo((X509Certificate) this.currentCertificate);
		this.tfCertificate.setPromptText(extractCertificateInfo((X509Certificate) this.currentCertificate));
		// Without a stored certificate there is nothing to export.
		if (this.currentCertificate == null) {
			this.btnDownload.setDisable(true);
		}
	}

	/**
	 * Speichert das neu generierte oder importierte Zertifikat in den Keystore.
	 */
	public void storeSubmittedValues() {
		// Does nothing unless a certificate was generated or imported since the last store.
		if (this.newCertificate != null) {
			this.keyManagerService.storeHttpsServerCertificate(this.newCertificate.getKey(),
					this.newCertificate.getValue());
			this.currentCertificate = this.newCertificate.getValue();
			updateCertInfo((X509Certificate) this.currentCertificate);
			// Cleared so that a second submit does not store the same certificate again.
			this.newCertificate = null;
			// A certificate now exists, so download becomes possible even if initialize disabled
			// it.
			this.btnDownload.setDisable(false);
		}
	}

	/**
	 * Handler für den Download-Button: Öffnet das Export-Popup.
	 */
	@FXML
	protected void onBtnDownloadClick() {
		openPopup(this.exportOverlay);

	}

	/**
	 * Handler für den Generate-Button: Öffnet das Popup zum Generieren eines neuen
	 * Zertifikats.
	 */
	@FXML
	protected void onBtnGenerateClick() {
		// Unlike the export and load popups, this popup is rebuilt on every click, so its fields
		// start from the defaults each time.
		openPopup(createGenerateOverlay());
	}

	/**
	 * Handler für den Load-Button: Öffnet das Popup zum Laden eines Zertifikats.
	 */
	@FXML
	protected void onBtnLoadClick() {
		openPopup(this.loadOverlay);
	}

	/**
	 * Öffnet ein Popup, falls es noch nicht angezeigt wird.
	 *
	 * @param popup Das anzuzeigende Popup.
	 */
	private void openPopup(final ConfigurablePopupPane<?> popup) {
		if (!popup.isShowing()) {
			popup.show();
		}
	}

	/**
	 * Extrahiert den Namen aus dem Zertifikat.
	 *
	 * @param c X509-Zertifikat.
	 * @return Name als String.
	 */
	private String extractCertificateInfo(final X509Certificate c) {
		return CertificateInfoUiUtil.getCertificateName(c);
	}

	/**
	 * Speichert Text in eine Datei.
	 *
	 * @param content Inhalt.
	 * @param file    Zieldatei.
	 */
	private void saveTextToFile(final String content, final File file) {
		try {
			// The file comes from the dialog's path field and is overwritten with the PEM text followed by
			// a line break.
			final var writer = new PrintWriter(file);
			writer.println(content);
			writer.close();
		} catch (final IOException ex) {
			LOG.error("Error writing certificate chain to file: {}", ex.getMessage());
			throw new UncheckedIOException(ex);
		}
	}

	/**
	 * Erstellt das Popup zum Herunterladen des Zertifikats.
	 *
	 * @return ConfigurablePopupPane mit VBox-Inhalt.
	 */
	private ConfigurablePopupPane<VBox> createExportOverlay() {
		// Eingabefeld für den Pfad
		final var vbInput = new VBox(5d);
		final var labelFile = new Label("Pfad");
		final TextField pathField = new TextField();
		pathField.setMinWidth(0.8);
		pathField.setOnKeyTyped(event -> {
			if (pathField.getText().isEmpty()) {
				this.exportOverlay.disableEventButton(SAVE_BTN_TEXT);
			} else {
				this.exportOverlay.enableEventButton(SAVE_BTN_TEXT);
			}
		});
		HBox.setHgrow(vbInput, Priority.ALWAYS);
		vbInput.getChildren().addAll(labelFile, pathField);
		// FileChooser für PEM-Dateien
		final var vbFileChooser = new VBox(5);
		HBox.setHgrow(vbFileChooser, Priority.NEVER);
		// Set only by the file chooser callback. The save handler writes to the path in the text
		// field.
		final AtomicReference<File> tmpFile = new AtomicReference<>(null);
		final var offset = 22d;
		HBox.setMargin(vbFileChooser, new Insets(offset, 0d, 0d, 0d));
		final Button downloadButton = ControlFactory.createSaveFileButton(
				new FileChooser.ExtensionFilter("PEM Datei", "*.pem", "*.cert", "*.cer", "*.crt"),
				pathField,f -> {
					if (f != null) {
						this.exportOverlay.enableEventButton(SAVE_BTN_TEXT);
						tmpFile.set(f);
					} else {
						this.exportOverlay.disableEventButton(SAVE_BTN_TEXT);
					}
				});
		downloadButton.setMaxWidth(Double.MAX_VALUE);
		vbFileChooser.getChildren().add(downloadButton);
		// Horizontales Layout mit Eingabefelder und Filedialog
		final var hbInput = new HBox(5);
		hbInput.setFillHeight(true);
		hbInput.getChildren().addAll(vbInput, vbFileChooser);
		final var content = new VBox(5);
		content.setFillWidth(true);
		content.getChildren().addAll(hbInput);
		final var configurablePopupPane = new ConfigurablePopupPane<>(
				"TLS-Server Zertifikat herunterladen", content,
				SAVE_BTN_TEXT, event -> {
			// Exports the stored certificate, not a pending new one.
			final var pem = this.keyManagerService.exportCertificateToPem(this.currentCertificate);
			try {
				saveTextToFile(pem, new File(pathField.getText()));
			} catch (final UncheckedIOException ex) {
				Platform.runLater(() -> {
					final var alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Speicherfehler");
					alert.setHeaderText("Die Datei kann nicht geschrieben werden");
					alert.showAndWait();
				});
				return;
			}
			// The success message is posted to the FX thread after the file is written.
			Platform.runLater(() -> this.resultControl.setSuccess("Server Zertifikat erfolgreich heruntergeladen."));
		}, "Abbrechen",
				event -> {
				});
		configurablePopupPane.getIcons().addAll(this.applicationIconFactory.getIcon());
		return configurablePopupPane;
	}

	/**
	 * Erstellt das Popup zum Laden eines Zertifikats.
	 *
	 * @return ConfigurablePopupPane mit VBox-Inhalt.
	 */
	private ConfigurablePopupPane<VBox> createLoadOverlay() {
		// Inputfields for Passwort und Pfad
		final var labelPassword = new Label("Passwort:");
		final PasswordField passwordField = new PasswordField();
		passwordField.setMinWidth(0.8);
		final var labelPath = new Label("Pfad:");
		final TextField pathField = new TextField();
		pathField.setMinWidth(0.8);
		pathField.setOnKeyTyped(event -> { // Enable the import button if a path is filled in
			if (pathField.getText().isEmpty()) {
				this.loadOverlay.disableEventButton(IMPORT_BTN_TEXT);
			} else {
				this.loadOverlay.enableEventButton(IMPORT_BTN_TEXT);
			}
		});
		final var vbInput = new VBox(5);
		HBox.setHgrow(vbInput, Priority.ALWAYS);
		vbInput.getChildren().addAll(labelPath, pathField, labelPassword, passwordField);
		// FileChooser für .p12-Dateien
		final var vbFileChooser = new VBox(5);
		HBox.setHgrow(vbFileChooser, Priority.NEVER);
		final var offset = 22d;
		HBox.setMargin(vbFileChooser, new Insets(offset, 0d, 0d, 0d));
		// Set only when a file is picked in the dialog. The import handler reads the path from
		// the text field.
		final AtomicReference<File> tmpFile = new AtomicReference<>(null);
		final Button loadButton = ControlFactory.createSelectFileButton(new FileChooser.ExtensionFilter("PKCS12 Datei", "*.p12", "*.pkcs12"),pathField,file -> {
			if (file != null) {
				this.loadOverlay.enableEventButton(IMPORT_BTN_TEXT);
				tmpFile.set(file);
			} else {
				this.loadOverlay.disableEventButton(IMPORT_BTN_TEXT);
			}
		});
		loadButton.setMaxWidth(Double.MAX_VALUE);
		vbFileChooser.getChildren().add(loadButton);
		// Horizontales Layout mit Eingabefelder und Filedialog
		final var hbInput = new HBox(5);
		hbInput.setFillHeight(true);
		hbInput.getChildren().addAll(vbInput, vbFileChooser);
		final var content = new VBox(5);
		content.setFillWidth(true);
		content.getChildren().addAll(hbInput);
		final var configurablePopupPane = new ConfigurablePopupPane<>(
				"TLS-Server Zertifikat laden", content, IMPORT_BTN_TEXT,
				event -> {
					try {
						// The imported key and certificate are only staged here. They reach the
						// keystore on submit through storeSubmittedValues.
						this.newCertificate = this.keyManagerService.importCertificateFromPKCS12(
								pathField.getText(), passwordField.getText());
						this.tfCertificate.setPromptText(
								extractCertificateInfo(this.newCertificate.getValue()));
						updateCertInfo(this.newCertificate.getValue());
					} catch (final Exception e) {
						LogTool.logOperation(LogTool.LogSeverity.ERROR,
								"Fehler beim Laden der PKCS12-Datei als TLS Serverzertifikat");
						LOG.error(ExceptionUtils.getStackTrace(e));
						Platform.runLater(() -> {
							final var alert = new Alert(Alert.AlertType.ERROR);
							alert.setTitle("Ladefehler");
							alert.setHeaderText("Das Passwort ist nicht korrekt oder die Datei kann nicht gelesen werden");
							alert.showAndWait();
						});
					}
				}, "Abbrechen", event -> this.newCertificate = null);
		configurablePopupPane.getIcons().addAll(this.applicationIconFactory.getIcon());
		return configurablePopupPane;
	}

	/**
	 * Erstellt das Popup zum Generieren eines neuen Zertifikats.
	 *
	 * @return ConfigurablePopupPane mit VBox-Inhalt.
	 */
	private ConfigurablePopupPane<VBox> createGenerateOverlay() {
		final var labelLaufzeit = new Label("Laufzeit");
		final ComboBox<String> cbLaufzeit = new ComboBox<>();
		cbLaufzeit.getItems().addAll(DURATIONS.stream().map(Pair::getKey).collect(Collectors.toList()));
		// Defaults to the last entry, "4 Jahre".
		cbLaufzeit.getSelectionModel().selectLast();
		cbLaufzeit.setMaxWidth(Double.MAX_VALUE);
		final var labelProcedures = new Label("Verfahren");
		final ComboBox<String> cbProcedures = new ComboBox<>();
		cbProcedures.getItems().addAll(KEY_TYPES.stream().map(Pair::getKey).collect(Collectors.toList()));
		cbProcedures.getSelectionModel().selectFirst();
		cbProcedures.setMaxWidth(Double.MAX_VALUE);
		final var labelCN = new Label("Common Name");
		final TextField tfCN = new TextField();
		// Prefills the common name with the host name. If that is empty, the local host lookup is
		// tried, and an unresolvable host leaves the field empty.
		String cn = SystemUtils.getHostName();
		if (StringUtils.isEmpty(cn)) {
			try {
				cn = InetAddress.getLocalHost().getHostName();
			} catch (final UnknownHostException e) {
				cn = "";
			}
		}
		tfCN.setText(cn);
		tfCN.setMaxWidth(Double.MAX_VALUE);
		tfCN.setMinWidth(0.8);
		final var vbContent = new VBox(5d, labelLaufzeit, cbLaufzeit, labelProcedures,
				cbProcedures, labelCN, tfCN);
		HBox.setHgrow(vbContent, Priority.ALWAYS);
		final var result = new ConfigurablePopupPane<>("Neues TLS-Server Zertifikat generieren",
				vbContent, GENERATE_BTN_TEXT, event -> {
			// Validity ends the chosen number of years from today. For example, "4 Jahre" selected
			// today gives today's date plus 4 years, as a java.sql.Date.
			final var validTo = java.sql.Date.valueOf(LocalDate.now().plusYears(getDurationValue(cbLaufzeit.getValue()).intValue()));
			final var keyType = getCryptByString(cbProcedures.getValue());
			this.newCertificate = this.keyManagerService.generateHttpsServerCertificate(tfCN.getText(), validTo,
					keyType);
			this.tfCertificate
					.setPromptText(extractCertificateInfo(this.newCertificate.getValue()));
			updateCertInfo(this.newCertificate.getValue());
		}, "Abbrechen", event -> { // Reset the input fields on cancel
			// Cancel restores the duration default and clears the common name. The selected key
			// type is kept.
			cbLaufzeit.getSelectionModel().selectLast();
			tfCN.setPromptText("");
			tfCN.setText("");
			this.newCertificate = null;
		});
		result.getIcons().addAll(this.applicationIconFactory.getIcon());
		// The initial button state must match the prefilled name, because the key handler below
		// fires only after typing.
		if (!TlsUtils.isCnValid(tfCN.getText())) {
			result.disableEventButton(GENERATE_BTN_TEXT);
		} else {
			result.enableEventButton(GENERATE_BTN_TEXT);
		}
		tfCN.setOnKeyReleased(event -> {
			if (!TlsUtils.isCnValid(tfCN.getText())) {
				result.disableEventButton(GENERATE_BTN_TEXT);
			} else {
				result.enableEventButton(GENERATE_BTN_TEXT);
			}
		});
		return result;
	}

	/**
	 * Ermittelt die Laufzeit in Jahren aus dem Text.
	 *
	 * @param comboText Text der ComboBox.
	 * @return Anzahl Jahre.
	 */
	private static Integer getDurationValue(final String comboText) {
		final AtomicReference<Integer> result = new AtomicReference<>(null);
		DURATIONS.stream().filter(x -> x.getKey().equals(comboText)).findFirst()
				.ifPresent(stringIntegerPair -> result.set(stringIntegerPair.getValue()));
		// Falls back to DURATIONS index 1 when no label matches. "4 Jahre" gives 4, and null or an
		// unknown text gives 3.
		return result.get() == null ? DURATIONS.get(1).getValue() : result.get();
	}

	/**
	 * Gibt den Zertifikatstyp anhand des Namens zurück.
	 *
	 * @param keyType Name des Typs.
	 * @return Zertifikatstyp.
	 */
	private TlsServerCertCrypt getCryptByString(final String keyType) {
		for (final Pair<String, TlsServerCertCrypt> pair : KEY_TYPES) {
			if (pair.getLeft().equals(keyType)) {
				return pair.getRight();
			}
		}
		// Returns null when no label matches.
		return null;
	}

	/**
	 * Aktualisiert das Label mit Zertifikatsinformationen.
	 *
	 * @param currentCertificate Zertifikat.
	 */
	private void updateCertInfo(final X509Certificate currentCertificate) {
		// A null result leads to the placeholder text, which is set directly rather than through
		// Platform.runLater.
		final var certificateInfo = CertificateInfoUiUtil.getCertificateInfo(currentCertificate);
		if (certificateInfo != null) {
			Platform.runLater(() -> this.lblCertInfo.setText(certificateInfo));
		} else {
			this.lblCertInfo.setText("Kein Zertifikat vorhanden");
		}
	}

}
