/*
 * Lets the user swap certificates in the developer keystore without writing them right away.
 * initialize reads every keystore alias and its certificate into a map and the combo box. A
 * selection listener then switches the single button between replace and restore, depending on
 * whether a replacement is queued for that alias. Replace opens an overlay that imports a PKCS12
 * file through KeyManagerService and queues the key and certificate, while restore drops the
 * queued entry. Nothing reaches the store until storeSubmittedValues writes the queue, and
 * initialize must run before the button or the queue are used, since it wires the listener.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.developer.CertificateStore;
import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsCertificateServiceI;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.inject.Inject;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.deltaspike.core.api.provider.BeanProvider;

/** Component for settings with regards to the keystore */
public class DevToolsKeystoreControl extends VBox {
    // GUI
    private static final String REPLACE_BTN_TEXT = "Ersetzen";

    /**
     * Shown on the button while the selected alias has a queued replacement; the replace label
     * above also names the overlay's confirm button, which the enable and disable calls look up by
     * that text.
     */
    private static final String RESTORE_BTN_TEXT = "Wiederherstellen";

    @Inject private DeveloperToolsCertificateServiceI devToolsCertificateService;

    @Inject private KeyManagerService keyManagerService;

    @FXML private ComboBox<String> cbAliases;

    @FXML private TextField tfCertificate;

    @FXML private Button btnReplace;

    @FXML private Label lblCertInfo;

    @FXML private Label lblWarning;

    private ResultMessageControl resultControl;

    /** Replacement certificates not yet stored */
    private List<Triple<String, PrivateKey, X509Certificate>> newCertificates = new ArrayList<>();

    /**
     * Certificates as currently stored, keyed by alias; restore and the selection listener fall
     * back to these when no replacement is queued.
     */
    private final Map<String, X509Certificate> certificates = new HashMap<>();

    /**
     * Kept in a field because the key and file callbacks built inside createReplaceOverlay call
     * it; it is assigned before show, so it is set by the time they fire.
     */
    private ConfigurablePopupPane<VBox> replaceOverlay;

    /**
     * Fields are injected first so the services exist before the control's view is loaded.
     */
    public DevToolsKeystoreControl() {
        BeanProvider.injectFields(this);
        ControlUtil.loadControl(this);
    }

    public void initialize(ResultMessageControl resultControl) {
        lblCertInfo.setFont(new Font(8));
        lblWarning.setFont(new Font(8));
        tfCertificate.setPromptText(null);
        this.resultControl = resultControl;

        // Clearing drops entries from an earlier initialize, so the map matches the store's
        // current aliases.
        certificates.clear();
        devToolsCertificateService
                .listAliases(CertificateStore.KEYSTORE)
                .forEach(
                        alias ->
                                certificates.put(
                                        alias,
                                        devToolsCertificateService.findByAlias(
                                                CertificateStore.KEYSTORE, alias)));
        // Keys come from a HashMap, so aliases are listed in no particular order.
        cbAliases.getItems().addAll(certificates.keySet());
        cbAliases
                .getSelectionModel()
                .selectedItemProperty()
                .addListener(
                        (ov, oldValue, newValue) -> {
                            final X509Certificate cert;
                            // A queued replacement takes precedence: its certificate is shown, the
                            // warning appears and the button turns into restore.
                            Optional<Triple<String, PrivateKey, X509Certificate>> changed =
                                    newCertificates.stream()
                                            .filter(x -> x.getLeft().equals(newValue))
                                            .findFirst();
                            if (changed.isPresent()) {
                                cert = changed.get().getRight();
                                btnReplace.setText(RESTORE_BTN_TEXT);
                                btnReplace.setOnAction(event -> onBtnRestoreClick());
                                lblWarning.setVisible(true);
                            } else {
                                cert = certificates.get(newValue);
                                btnReplace.setText(REPLACE_BTN_TEXT);
                                btnReplace.setOnAction(event -> onBtnReplaceClick());
                                lblWarning.setVisible(false);
                            }
                            tfCertificate.setPromptText(
                                    CertificateInfoUiUtil.getCertificateName(cert));
                            updateCertInfo(cert);
                        });
        // Selecting the first entry fires the listener above, which sets the prompt text, info
        // label and button for the initial alias.
        cbAliases.getSelectionModel().select(0);
    }

    /**
     * Persists each queued alias, key and certificate in list order; this is the only place
     * replacements reach the keystore.
     */
    public void storeSubmittedValues() {
        newCertificates.forEach(
                c ->
                        devToolsCertificateService.storeCertificate(
                                CertificateStore.KEYSTORE,
                                c.getLeft(),
                                c.getMiddle(),
                                c.getRight()));
    }

    /** Reacts on clicking on the replace button and shows the replace overlay */
    private void onBtnReplaceClick() {
        // A fresh overlay is built on each click for the alias selected at that moment.
        replaceOverlay = createReplaceOverlay(cbAliases.getValue());
        replaceOverlay.show();
    }

    private void onBtnRestoreClick() {
        // Rebuilds the queue without any entry for the selected alias, then resets the view to the
        // stored certificate as the listener does for an alias with no queued replacement.
        newCertificates =
                newCertificates.stream()
                        .filter(x -> !x.getLeft().equals(cbAliases.getValue()))
                        .collect(Collectors.toList());
        var cert = certificates.get(cbAliases.getValue());
        tfCertificate.setPromptText(CertificateInfoUiUtil.getCertificateName(cert));
        updateCertInfo(cert);
        btnReplace.setText(REPLACE_BTN_TEXT);
        btnReplace.setOnAction(event -> onBtnReplaceClick());
        lblWarning.setVisible(false);
    }

    private ConfigurablePopupPane<VBox> createReplaceOverlay(String alias) {

        final Label labelPassword;
        final PasswordField passwordField;
        final Label labelPath;
        final TextField pathField;
        final Button loadButton;

        labelPassword = new Label("Passwort:");
        passwordField = new PasswordField();
        passwordField.setMinWidth(0.8);
        labelPath = new Label("Pfad:");
        pathField = new TextField();
        pathField.setMinWidth(0.8);
        // On each typed key the confirm button is enabled only while the path field holds text.
        pathField.setOnKeyTyped(
                event -> {
                    if (pathField.getText().isEmpty()) {
                        replaceOverlay.disableEventButton(REPLACE_BTN_TEXT);
                    } else {
                        replaceOverlay.enableEventButton(REPLACE_BTN_TEXT);
                    }
                });
        final VBox vbInput = new VBox(5);
        HBox.setHgrow(vbInput, Priority.ALWAYS);
        vbInput.getChildren()
                .addAll(new Node[] {labelPath, pathField, labelPassword, passwordField});
        final VBox vbFileChooser = new VBox(5);
        HBox.setHgrow(vbFileChooser, Priority.NEVER);
        HBox.setMargin(vbFileChooser, new Insets(22, 0, 0, 0));
        // Holds the file picked in the chooser; an AtomicReference gives the lambdas a mutable
        // holder they can share.
        final AtomicReference<File> tmpFile = new AtomicReference<>(null);

        // A non-null file enables confirm and is remembered; a null result disables confirm and
        // leaves any earlier file in place.
        loadButton =
                ControlFactory.createSelectFileButton(
                        new FileChooser.ExtensionFilter("PKCS12 Datei", "*.p12", "*.pkcs12"),
                        pathField,
                        file -> {
                            if (file != null) {
                                replaceOverlay.enableEventButton(REPLACE_BTN_TEXT);
                                tmpFile.set(file);
                            } else {
                                replaceOverlay.disableEventButton(REPLACE_BTN_TEXT);
                            }
                        });
        loadButton.setMaxWidth(Double.MAX_VALUE);
        vbFileChooser.getChildren().add(loadButton);

        final HBox hbInput = new HBox(5);
        hbInput.setFillHeight(true);
        hbInput.getChildren().addAll(new Node[] {vbInput, vbFileChooser});

        final VBox content = new VBox(5);
        content.setFillWidth(true);
        content.getChildren().addAll(new Node[] {hbInput});

        // The confirm handler imports the file and queues it; the cancel handler does nothing, so
        // cancelling leaves the queue unchanged.
        return new ConfigurablePopupPane<>(
                String.format("Zertifikat im Keystore ersetzten (%s)", alias),
                content,
                REPLACE_BTN_TEXT,
                event -> {
                    final Pair<PrivateKey, X509Certificate> pair;
                    try {
                        // A typed path wins; the chooser's file is used only when the path field
                        // is empty.
                        pair =
                                keyManagerService.importCertificateFromPKCS12(
                                        pathField.getText().isEmpty()
                                                ? tmpFile.get().getPath()
                                                : pathField.getText(),
                                        passwordField.getText());
                        // The replacement is only queued here, and the view switches to the new
                        // certificate with the button set to restore.
                        newCertificates.add(
                                new ImmutableTriple<>(alias, pair.getLeft(), pair.getRight()));
                        tfCertificate.setPromptText(
                                CertificateInfoUiUtil.getCertificateName(pair.getValue()));
                        updateCertInfo(pair.getValue());
                        lblWarning.setVisible(true);
                        btnReplace.setText(RESTORE_BTN_TEXT);
                        btnReplace.setOnAction(innerEvent -> onBtnRestoreClick());
                    } catch (Exception e) {
                        LogTool.logOperation(
                                LogTool.LogSeverity.ERROR,
                                "Fehler beim Laden der PKCS12-Datei als TLS Serverzertifikat",
                                e);
                        Platform.runLater(
                                () -> {
                                    var alert = new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Ladefehler");
                                    alert.setHeaderText(
                                            "Das Passwort ist nicht korrekt oder die Datei kann"
                                                    + " nicht gelesen werden");
                                    alert.showAndWait();
                                });
                    }
                },
                "Abbrechen",
                event -> {
                    // do nothing
                });
    }

    /**
     * When the util returns no info, the fallback text is set at once; otherwise the label update
     * is deferred to the FX thread.
     */
    private void updateCertInfo(X509Certificate currentCertificate) {
        String certificateInfo = CertificateInfoUiUtil.getCertificateInfo(currentCertificate);
        if (certificateInfo != null) {
            Platform.runLater(() -> lblCertInfo.setText(certificateInfo));
        } else {
            lblCertInfo.setText("Kein Zertifikat vorhanden");
        }
    }
}
