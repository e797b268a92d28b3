package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.CertificateInfoUiUtil;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Dialog, in which a certificate can be selected, which downloaded from the Konnektor. <br>
 */
public class AddKonnektorCertificateDialog extends VBox {

  private static final String CONTINUE_BTN_TEXT = "Weiter";
  private static final String CONFIRM_BTN_TEXT = "Bestätigen";

  private final List<ImmutablePair<RadioButton, X509Certificate>> radioButtonCertificates = new ArrayList<>();
  private X509Certificate selectedCertificate;
  private List<X509Certificate> newCertificates;
  private List<X509Certificate> trustedCertificates;
  private ConfigurablePopupPane<VBox> downloadOverlay;
  private EventHandler<ActionEvent> okHandler;

  /**
   * Creates the dialog with a list of the downloaded certificates and a list of already trusted certificates.
   *
   * @param newCertificates The downloaded certificates, on which the user will be able to select.
   * @param trustedCertificates The certificates currently existing in the trust store.
   */
  public AddKonnektorCertificateDialog(List<X509Certificate> newCertificates, List<X509Certificate> trustedCertificates) {

    this.trustedCertificates = trustedCertificates;
    // Downloaded certificates already in the trust store are dropped here by equals, so an empty
    // result means nothing new can be imported, not that the download was empty.
    this.newCertificates = newCertificates.stream().filter(item -> !trustedCertificates.contains(item)).collect(Collectors.toList());
  }

  /**
   * Retreives the certificate that has been selected by the user.
   *
   * @return The selected certificate.
   */
  public X509Certificate getSelectedCertificate() {
    return this.selectedCertificate;
  }

  /**
   * Opens a dialog, in which the user can select a certificate. Which configration is shown (pressing continue or
   * confirm as button) is determined by the parameter.
   *
   * @param withConfirmation Determines which configuration will be shown. If set to true, the button shows continue,
   *        otherwise it shows confirm.
   */
  public void open(boolean withConfirmation) {
    // The overlay captures okHandler when it is built here, so setOkHandler must be called before
    // open(); a later call has no effect on the confirm button.
    this.downloadOverlay = createDownloadOverlay(withConfirmation);
    this.downloadOverlay.setWidth(550.0);
    if (this.newCertificates.isEmpty()) {
      // Disables the continue or confirm button when there is nothing to choose, so neither step
      // can start with selectedCertificate still null.
      this.downloadOverlay.disableEventButton(withConfirmation ? CONTINUE_BTN_TEXT : CONFIRM_BTN_TEXT);
    }
    this.downloadOverlay.show();
  }

  /**
   * Sets an external handler if button {@code CONFIRM_BTN_TEXT} or {@code CONTINUE_BTN_TEXT} is chosen.
   *
   * @param okHandler The external handler.
   */
  public void setOkHandler(EventHandler<ActionEvent> okHandler) {
    this.okHandler = okHandler;
  }

  /**
   * okHandler is read only when the button is pressed and is handed to the confirmation dialog.
   * Opening that dialog is deferred to a later FX pulse.
   */
  private void continueHandler(ActionEvent event) {

    Platform.runLater(() -> {
      ConfirmKonnektorCertificateDialog confirm = new ConfirmKonnektorCertificateDialog(selectedCertificate, this.okHandler);
      confirm.open();
    });
  }

  private ConfigurablePopupPane<VBox> createDownloadOverlay(boolean withConfirmation) {

    // Both sections are built even when their list is empty; only the non-empty ones are attached
    // below.
    VBox vbNewCertificates = createNewCertificatesSection();

    VBox vbAlreadyTrusted = createAlreadyTrustedSection();

    // Sections are added to this VBox itself, which becomes the overlay content.
    this.setSpacing(5.0);
    this.setFillWidth(true);
    this.setPadding(new Insets(0, 10.0, 0.0, 10.0));
    if (newCertificates.isEmpty()) {
      this.getChildren().addAll(createLabel("Auswahl des Zertifikats, das importiert werden soll", "header4"),
          createEmptyLabelBox("Es konnten keine neuen Zertifikate heruntergeladen werden"));
    } else {
      this.getChildren().addAll(vbNewCertificates);
    }

    if (trustedCertificates.isEmpty()) {
      this.getChildren().addAll(createLabel("Bereits im Truststore befindliche Server-Zertifikate", "header4"),
          createEmptyLabelBox("Keine Zertifikate im Truststore vorhanden"));
    } else {
      this.getChildren().addAll(vbAlreadyTrusted);
    }

    ConfigurablePopupPane<VBox> dialog;
    if (withConfirmation) {
      dialog = new ConfigurablePopupPane<>("Zertifikat hinzufügen", this, CONTINUE_BTN_TEXT, event -> continueHandler(event),
          "Abbrechen", event -> {
          });
    } else {
      dialog = new ConfigurablePopupPane<>("Zertifikat hinzufügen", this, CONFIRM_BTN_TEXT, this.okHandler, "Abbrechen", event -> {
      });

    }

    return dialog;
  }

  private VBox createNewCertificatesSection() {

    VBox vbNewCertificates = new VBox(2.0);
    vbNewCertificates.getStyleClass().add("certificate-list");

    Label labelNewCertificates = createLabel("Auswahl des Zertifikats, das importiert werden soll", "header4");
    labelNewCertificates.setStyle("-fx-font-weight: bold");
    VBox vbNewCertificatesContent = new VBox(1.0);
    ScrollPane scrollPane = createScrollPane(vbNewCertificatesContent, 150., 60.);
    ToggleGroup toggleGroup = new ToggleGroup();
    // Clearing keeps radio/certificate pairs from an earlier build from matching the new buttons.
    this.radioButtonCertificates.clear();

    newCertificates.forEach(c -> addNewCertificate(vbNewCertificatesContent, toggleGroup, c));
    // The listener is registered before the preselection below, so selecting the first entry also
    // sets selectedCertificate.
    toggleGroup.selectedToggleProperty().addListener(createToggleGroupListener());

    // Preselects the first new certificate by serial number. With no new certificates radioButtonCertificates is
    // empty, so the filter never runs and get(0) is never evaluated.
    this.radioButtonCertificates
        .stream()
        .filter(x -> x.getRight().getSerialNumber().equals(newCertificates.get(0).getSerialNumber()))
        .map(ImmutablePair::getLeft)
        .findFirst()
        .ifPresent(x -> x.setSelected(true));

    vbNewCertificates.getChildren().addAll(labelNewCertificates, scrollPane);
    return vbNewCertificates;
  }

  private VBox createAlreadyTrustedSection() {

    VBox vbAlreadyTrusted = new VBox(2.0);
    vbAlreadyTrusted.getStyleClass().add("certificate-list");
    Label labelAlreadyTrusted = createLabel("Bereits im Truststore befindliche Zertifikate", "header4");
    labelAlreadyTrusted.setStyle("-fx-font-weight: bold");
    VBox vbAlreadyTrustedContent = new VBox(1.0);
    ScrollPane scrollPane = createScrollPane(vbAlreadyTrustedContent, 150., 60.);
    trustedCertificates.forEach(c -> addTrustedCertificate(vbAlreadyTrustedContent, c));

    vbAlreadyTrusted.getChildren().addAll(labelAlreadyTrusted, scrollPane);
    return vbAlreadyTrusted;
  }

  private Label createLabel(String text, String styleClass) {
    Label label = new Label(text);
    label.getStyleClass().add(styleClass);
    return label;
  }

  private ScrollPane createScrollPane(VBox content, double maxHeight, double minHeight) {
    ScrollPane scrollPane = new ScrollPane();
    scrollPane.setMaxHeight(maxHeight);
    scrollPane.setMinHeight(minHeight);
    scrollPane.setContent(content);
    scrollPane.setFitToWidth(true);
    scrollPane.setPannable(true);
    content.setPadding(new Insets(5., 0., 0., 0.));
    return scrollPane;
  }

  private ChangeListener<Toggle> createToggleGroupListener() {
    // A null toggle means nothing is selected; it is ignored and the previous selectedCertificate
    // is kept.
    return (observable, oldValue, newValue) -> {
      if (newValue != null) {
        RadioButton selectedRadioButton = (RadioButton) newValue;

        // Matches on the button instance. A toggle with no pair in radioButtonCertificates leaves the selection
        // unchanged.
        this.radioButtonCertificates
            .stream()
            .filter(x -> x.getLeft().equals(selectedRadioButton))
            .findFirst()
            .ifPresentOrElse(x -> selectedCertificate = x.getRight(), () -> {
            });
      }
    };
  }

  private void addNewCertificate(VBox container, ToggleGroup toggleGroup, X509Certificate certificate) {

    RadioButton radio = new RadioButton();
    radio.setToggleGroup(toggleGroup);
    createButtonBase(radio, certificate);
    HBox line = createButtonBase(radio, certificate);
    container.getChildren().add(line);
    this.radioButtonCertificates.add(new ImmutablePair<>(radio, certificate));
  }

  private void addTrustedCertificate(VBox container, X509Certificate certificate) {

    // Trusted certificates are shown as checked, disabled boxes: display only, never selectable.
    CheckBox checkBox = new CheckBox();
    checkBox.setSelected(true);
    checkBox.setDisable(true);
    HBox line = createButtonBase(checkBox, certificate);
    container.getChildren().add(line);
  }

  private HBox createButtonBase(ButtonBase base, X509Certificate certificate) {
    base.setGraphic(CertificateInfoUiUtil.createCertificateItem(certificate));
    base.setPadding(new Insets(0.0, 0.0, 0.0, 10.0));
    Tooltip tooltip = new Tooltip();
    tooltip.setText(CertificateInfoUiUtil.getCertificateName(certificate));
    // A 10 ms show delay makes the certificate name appear almost at once on hover.
    tooltip.setShowDelay(Duration.millis(10.));
    base.setTooltip(tooltip);
    HBox line = new HBox(5.0, base);
    line.getStyleClass().add("border");
    return line;
  }

  private VBox createEmptyLabelBox(String text) {
    VBox box = new VBox(5.0);
    VBox.setMargin(box, new Insets(20., 10., 20., 10.));
    Label l = new Label(text);
    box.getChildren().add(l);
    return box;
  }
}
