/*
 * Builds a popup that shows a Konnektor server certificate with its fingerprint and lets the user
 * confirm it. The user either types the fingerprint read from the Konnektor's management GUI or
 * confirms with the field empty after a visual check. open() builds the content into this VBox and
 * wraps it in a ConfigurablePopupPane whose confirm button runs the supplied handler. A
 * TextFormatter filter keeps the input to hex digits in space-separated groups of four. A listener
 * on the field's text compares it with the stored fingerprint and switches the confirm button, the
 * warning and the mismatch label, using downloadOverlay, warning and validationLabel, which are
 * set while open() runs.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.mail.util.CertificateUtils;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlFactory;

import java.security.cert.X509Certificate;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;

public class ConfirmKonnektorCertificateDialog extends VBox {
    private static final String CONFIRM_BTN_TEXT = "Bestätigen";

    /**
     * Requires at least one character, so an empty change text, as from a pure deletion, never
     * matches.
     */
    private static final Pattern IS_HEXADECIMAL = Pattern.compile("^([0-9A-Fa-f]+)$");

    private final X509Certificate certificate;

    /**
     * Computed once in the constructor and compared case-insensitively with the user's input once
     * its spaces are removed.
     */
    private final String fingerprint;

    private final EventHandler<ActionEvent> okHandler;

    private ConfigurablePopupPane<VBox> downloadOverlay;

    private HBox warning;

    private Label validationLabel;

    private String confirmedFingerprint;

    public ConfirmKonnektorCertificateDialog(X509Certificate certificate, EventHandler<ActionEvent> okHandler) {
        this.certificate = certificate;
        this.okHandler = okHandler;
        try {
            // Any exception from the fingerprint computation is rethrown unchecked, so no dialog
            // exists without a fingerprint.
            this.fingerprint = CertificateUtils.getCertificateFingerprint(certificate);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void open() {
        downloadOverlay = createDownloadOverlay();
        downloadOverlay.setWidth(550);
        downloadOverlay.setMaxHeight(500);
        // Without a certificate the confirm button starts disabled; the compare listener enables
        // it again when the input becomes empty or matches.
        if (certificate == null) {
            downloadOverlay.disableEventButton(CONFIRM_BTN_TEXT);
        }
        downloadOverlay.show();
    }

    private ConfigurablePopupPane<VBox> createDownloadOverlay() {
        final VBox contentPane = createFingerprintSection();
        setSpacing(5);
        setFillWidth(true);
        setPadding(new Insets(0, 10, 0, 10));
        getChildren().addAll(contentPane);
        // Buttons are later enabled and disabled by their label, so the confirm text here must
        // stay equal to CONFIRM_BTN_TEXT. The cancel handler does nothing of its own.
        return new ConfigurablePopupPane<>("Abgleich Fingerprint", this, "Bestätigen", okHandler,
                "Abbrechen", event -> { });
    }

    private VBox createFingerprintSection() {
        final Label labelFingerprint = createLabel("Prüfung des Fingerprints des Konnektor-Serverzertifikates", "heading4");

        final Label certificateLabel = createLabel("Serverzertifikat:", "heading5");
        certificateLabel.setMinWidth(100);

        final HBox nameLine = new HBox(15, certificateLabel, createCertificateItem(certificate));

        final Label fingerprintLabel = createLabel("Fingerprint:", "heading5");
        fingerprintLabel.setMinWidth(100);

        final Label fp = createLabel(prettyPrintFingerprint(fingerprint));
        final Font font = Font.font(18);
        fp.setFont(font);
        fp.setStyle("-fx-font-family: Monospaced");
        final HBox fingerprintLine = new HBox(15, fingerprintLabel, fp);
        fingerprintLine.setAlignment(Pos.TOP_LEFT);

        Label description = createLabel("Bitte rufen Sie den Fingerprint des ausgewählten Serverzertifikates des "
            + "Konnektors in der Management-GUI des Konnektors ab, um diesen mit dem Fingerprint des "
            + "bereitgestellten/abgerufenen Zertifikates abzugleichen.");
        description.setWrapText(true);
        description.setMinHeight(50);

        final VBox inputLine = createCompareField();
        this.warning = createWarning();

        final VBox box = new VBox(10);
        box.getChildren().addAll(labelFingerprint, nameLine, fingerprintLine, description, inputLine, warning);

        return box;
    }

    private HBox createWarning() {
        final Label label = createLabel("Warnung:");
        label.setMinWidth(50);
        final Label warning = createLabel(
            "Bisher wurde kein Fingerprint eingegeben. Wenn dennoch 'Bestätigen' geklickt wird, wird bestätigt, dass "
            + "der Abgleich des Fingerprints durch eine manuelle Sichtprüfung geschehen ist und die automatisierte "
            + "Prüfung übersprungen wird.");
        warning.setWrapText(true);
        warning.setMinHeight(70);
        warning.setAlignment(Pos.TOP_LEFT);
        return new HBox(10, label, warning);
    }

    private VBox createCompareField() {
        final Label inputLabel = createLabel("Fingerprint aus Management-GUI des Konnektors");

        this.validationLabel = createLabel("Die Fingerprints stimmen nicht überein", "text-error");
        final Font font = new Font(10);
        validationLabel.setAlignment(Pos.BASELINE_CENTER);
        validationLabel.setTextAlignment(TextAlignment.CENTER);
        validationLabel.setFont(font);
        validationLabel.setVisible(false);

        final TextField compareField = ControlFactory.createFilenameTextField();
        compareField.setDisable(false);
        compareField.setTextFormatter(new TextFormatter<>(createFilter()));
        compareField.textProperty().addListener(createCompareListener());

        // set label for usability, as we have some changes while user interacting with the textfield
        validationLabel.setLabelFor(compareField);
        inputLabel.setLabelFor(compareField);

        return new VBox(2, inputLabel, compareField, validationLabel);
    }

    private ChangeListener<String> createCompareListener() {
        return (observable, oldValue, newValue) -> {
            // A change that differs only in letter case is skipped, as it cannot alter the
            // case-insensitive comparison below.
            if (newValue != null && !StringUtils.equalsIgnoreCase(newValue, oldValue)) {
                // Removes the grouping spaces the filter inserts, e.g. 'ABCD EF' becomes 'ABCDEF'.
                this.confirmedFingerprint = newValue.trim().replaceAll(" ", "");
                // Empty input means confirming by visual check: the button is enabled and the
                // warning is shown instead of the mismatch label.
                if (StringUtils.isEmpty(confirmedFingerprint)) {
                    downloadOverlay.enableEventButton(CONFIRM_BTN_TEXT);
                    warning.setVisible(true);
                    validationLabel.setVisible(false);
                } else if (StringUtils.equalsIgnoreCase(confirmedFingerprint, fingerprint)) {
                    downloadOverlay.enableEventButton(CONFIRM_BTN_TEXT);
                    warning.setVisible(false);
                    validationLabel.setVisible(false);
                } else {
                    // Any partial or wrong input disables confirm and shows the mismatch label, so
                    // a half-typed fingerprint cannot be confirmed.
                    downloadOverlay.disableEventButton(CONFIRM_BTN_TEXT);
                    warning.setVisible(false);
                    validationLabel.setVisible(true);
                }
            }
        };
    }

    private UnaryOperator<TextFormatter.Change> createFilter() {
        return change -> {
            // getControlNewText is the whole field text after this edit, so the length check
            // applies to the full result, not only to the typed characters.
            final String newText = change.getControlNewText().trim().toUpperCase();
            final String strippedNewText = newText.replaceAll("\\s", "");

            // Rejects any edit that would leave more than 64 digits, spaces not counted.
            if (strippedNewText.length() > 64) {
                return null;
            } else if (
                    strippedNewText.length() >= change.getControlText().replaceAll("\\s", "").length()
                    && !IS_HEXADECIMAL.matcher(change.getText()).matches()) {
                // Reached when the edit does not reduce the digit count and its inserted text is
                // not pure hex. Deleting only a grouping space keeps the count, and its empty text
                // fails the pattern, so it is refused: 'ABCD E' with the space deleted gives 5 >=
                // 5 and is rejected. Pasted text containing spaces is refused too.
                return null;
            }

            // remove and re-add the grouping spaces on every change
            final StringBuilder formattedText = new StringBuilder();

            // Puts a space before every fourth digit after the first, e.g. 'ABCDEF12A' becomes
            // 'ABCD EF12 A'.
            for (int i = 0; i < strippedNewText.length(); i++) {
                if (i > 0 && i % 4 == 0) {
                    formattedText.append(" ");
                }
                formattedText.append(strippedNewText.charAt(i));
            }

            change.setText(formattedText.toString());
            // Replaces the whole field text with the regrouped text and sets caret and anchor to
            // its end, so after any edit, even one in the middle, the caret jumps to the end.
            change.setRange(0, change.getControlText().length());
            change.setCaretPosition(change.getControlNewText().length());
            change.setAnchor(change.getControlNewText().length());
            return change;
        };
    }

    private String prettyPrintFingerprint(String fingerprint) {
        StringBuilder formatted = new StringBuilder();
        int length = fingerprint.length();

        // The outer loop emits lines of 16 characters and the inner loop four groups of four.
        // Spaces go only between groups, and newlines only between lines. Example: 40 characters
        // give two full lines and a last line 'XXXX XXXX' with no trailing space.
        for (int i = 0; i < length; i += 16) {
            for (int j = 0; j < 16; j += 4) {
                int startIndex = i + j;
                int endIndex = Math.min(startIndex + 4, length);
                if (startIndex < length) {
                    formatted.append(fingerprint, startIndex, endIndex);
                    if (j < 12 && endIndex < length) {
                        formatted.append(" ");
                    }
                }
            }
            if (i + 16 < length) {
                formatted.append("\n");
            }
        }

        return formatted.toString();
    }

    private Label createLabel(String text, String... styleClass) {
        final Label label = new Label(text);
        // Style classes are optional varargs; without any, the label keeps its default styling.
        if (styleClass.length > 0) {
            label.getStyleClass().addAll(styleClass);
        }
        return label;
    }

    /**
     * Stacks the certificate name and info in a small font for the server certificate line.
     */
    private static VBox createCertificateItem(X509Certificate certificate) {
        final VBox content = new VBox(1);
        final Label cn = new Label(CertificateInfoUiUtil.getCertificateName(certificate));
        cn.setFont(new Font(10));
        CertificateInfoUiUtil.getCertificateName(certificate);
        final Label info = new Label(CertificateInfoUiUtil.getCertificateInfo(certificate));
        info.setFont(new Font(10));
        content.getChildren().addAll(cn, info);
        return content;
    }
}
