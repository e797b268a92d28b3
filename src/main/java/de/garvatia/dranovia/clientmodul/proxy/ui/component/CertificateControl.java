/*
 * Lets the user fetch server certificates over TLS from the host in the URL field, and shows the
 * trust store certificates as TrustedCertificateControl rows. initialize has to run before
 * onDownloadServerCert, because the download handlers use resultControl. The download runs in a
 * JavaFX Service on a background thread. On success it opens AddKonnektorCertificateDialog with
 * the downloaded certificates and the rows not marked for deletion, and the chosen certificate is
 * handed to certificateUploadControl. Rows marked for deletion are only reported by
 * getMarkedForDeletion or unmarked by resetCertificates; nothing is deleted here.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.tls.CertificateDownloadService;
import de.garvatia.dranovia.clientmodul.core.tls.KeyManagerService;
import de.garvatia.dranovia.clientmodul.core.tls.TlsException;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.inject.Inject;

import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the download of server certificates. Also display installed certificates.
 */
public class CertificateControl extends VBox {

  private static final Logger LOGGER = LoggerFactory.getLogger(CertificateControl.class);

  private static final String CONTINUE_BTN_TEXT = "Weiter";

  @Inject
  private CertificateDownloadService downloadService;

  @FXML
  private TextField tfTest;
  @FXML
  private CertificateUploadControl certificateUploadControl;
  @FXML
  private Button downloadServerCertButton;
  @FXML
  private Label installedCertificatesLabel;
  @FXML
  private VBox vbCertificates;

  private final StringProperty urlProperty = new SimpleStringProperty(null);

  private List<TrustedCertificateControl> certificateControls = new ArrayList<>();
  private ResultMessageControl resultControl;
  private boolean withConfirmation = true;
  private Tooltip btnTooltip;
  @Inject
  private KeyManagerService keyManagerService;

  /**
   * Creates a new instance of a class {@code CertificateControl.}
   */
  public CertificateControl() {

    // createDownloadButton reads downloadServerCertButton, so it has to run after the control has
    // been loaded.
    BeanProvider.injectFields(this);
    ControlUtil.loadControl(this);
    createDownloadButton();
  }

  /**
   * 
   * @param certificates List of certificates from the trust store.
   * @param url URL from which certificates are downloaded
   * @param withConfirmation if true, a confirmation dialog is shown before the selected certificate is taken over
   * @param resultControl control to show the result of the download / upload
   */
  public void initialize(List<Certificate> certificates, URL url, boolean withConfirmation, ResultMessageControl resultControl) {

    // it is allowed to enter no URL, so ensure we have an empty value instead of null here.
    this.urlProperty.setValue(url == null ? "" : url.toString());
    this.resultControl = resultControl;
    this.withConfirmation = withConfirmation;
    this.certificateUploadControl.initialize(null);
    // Removes the rows added by an earlier call before building new ones, so calling initialize
    // again does not stack duplicate rows.
    this.vbCertificates.getChildren().removeAll(this.certificateControls);

    this.certificateControls = certificates
        .stream()
        .map(certificate -> {
          TrustedCertificateControl c = new TrustedCertificateControl();
          c.initialize(certificate);
          return c;
        })
        .collect(Collectors.toList());

    this.vbCertificates.getChildren().addAll(this.certificateControls);
    // The heading is hidden when the trust store list is empty.
    this.installedCertificatesLabel.setVisible(!this.certificateControls.isEmpty());
  }

  /**
   * Keeps the withConfirmation value from the last call, which starts as true.
   */
  public void initialize(List<Certificate> certificates, URL url, ResultMessageControl resultControl) {
    this.initialize(certificates, url, this.withConfirmation, resultControl);
  }

  /**
   * @return the URL parsed from the URL field.
   */
  public URL getUrl() {
    // Parses the current text of the field on every call, so edits to urlProperty take effect at
    // once.
    return ControlUtil.parseCertificateDownloadUri(this.urlProperty.get());
  }

  /**
   * @see #getUrl()
   * @return the {@link StringProperty} of the URL field.
   */
  public StringProperty url() {
    return this.urlProperty;
  }

  public void setUrl(String url) {
    this.urlProperty.set(url);
  }

  @FXML
  protected void onDownloadServerCert() {

    resultControl.reset();

    // A new Service is built for each click, so each download starts from a fresh task.
    Service<List<X509Certificate>> service = new Service<List<X509Certificate>>() {

      /** {@inheritDoc} */
      @Override
      protected Task<List<X509Certificate>> createTask() {

        return new Task<List<X509Certificate>>() {

          /**
           *
           * @return the certificates downloaded from the server.
           */
          @Override
          protected List<X509Certificate> call() {

            try {
              URL url = getUrl();
              URL newURL = new URL(url.getProtocol(), url.getHost(), url.getPort() == -1 ? 443 : url.getPort(), url.getFile());
              return downloadService.downloadCertificates(newURL.getHost(), newURL.getPort());
            } catch (TlsException e) {
              LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Download des Serverzertifikats");
              LOGGER.error(ExceptionUtils.getStackTrace(e));
              throw e;
            } catch (Exception e) {
              LogTool.logOperation(LogTool.LogSeverity.ERROR, "Fehler beim Download des Serverzertifikats", e);
              throw new RuntimeException(e);
            }
          }
        };
      }
    };

    ProgressIndicator statusCheckIndicator = new ProgressIndicator();

    statusCheckIndicator.setMaxWidth(50.);
    statusCheckIndicator.setMaxHeight(50.0);

    StackPane mainArea = getMainStackPane(this);
    // Throws NullPointerException when no ancestor has the id mainStack. The area stays disabled
    // while the download runs, to block input.
    Objects.requireNonNull(mainArea).setDisable(true);
    mainArea.getChildren().add(statusCheckIndicator);

    service.setOnSucceeded(event -> {
      List<X509Certificate> newCertificates = service.getValue();

      // Rows marked for deletion are left out of the trusted list. Because the dialog drops
      // downloaded certificates that are contained in this list, a certificate that is pending
      // deletion can be offered again as new.
      List<X509Certificate> trustedCollect = certificateControls
          .stream()
          .filter(x -> !x.isDeleteCert())
          .map(x -> (X509Certificate) x.getCertificate())
          .collect(Collectors.toList());

      AddKonnektorCertificateDialog addKonnektorCertificateDialog = new AddKonnektorCertificateDialog(newCertificates, trustedCollect);
      // Reads the selected certificate only when the dialog button is pressed, not when the
      // handler is built.
      addKonnektorCertificateDialog.setOkHandler(e -> Platform.runLater(() -> {
        certificateUploadControl.initializeAfterDownload(addKonnektorCertificateDialog.getSelectedCertificate());
        resultControl.setSuccess("Zertifkat wurde vom Konnektor geladen. Dies wird erst nach dem Speichern übernommen");
        certificateUploadControl.setFilenameLabelText("Das Speichern des Zertifikates geschieht erst nach dem Speichern der Einstellungen.");
      }));

      // The indicator is removed and the area enabled again before the dialog opens, so the dialog
      // is not shown over a locked screen.
      mainArea.getChildren().remove(statusCheckIndicator);
      mainArea.setDisable(false);
      addKonnektorCertificateDialog.open(withConfirmation);
    });

    // Same cleanup as on success, so a failed download never leaves the main area disabled.
    service.setOnFailed(event -> {
      resultControl.setError(
          "Es konnten keine Zertifikate geladen werden. Stellen Sie sicher, dass Hostname bzw. die IP-Adresse und der Port korrekt sind.");
      mainArea.getChildren().remove(statusCheckIndicator);
      mainArea.setDisable(false);
    });
    service.start();
  }

  /**
   * Validates the current value.
   *
   * @return list of errors.
   */
  public Collection<String> validateAndGetErrors() {

    // state is true when at least one trusted row is not marked for deletion. For example, 3 rows
    // with 1 marked gives 3 - 1 = 2 > 0, so true; the upload control uses it in its own
    // validation.
    long deletedItems = certificateControls.stream().filter(TrustedCertificateControl::isDeleteCert).count();
    boolean state = (certificateControls.size() - deletedItems) > 0;

    return this.certificateUploadControl.validateAndGetErrors(state);
  }

  /**
   * Returns the certificates marked for deletion.
   *
   * Deleting the certificates must be done elsewhere.
   *
   * @return the certificates.
   */
  public List<Certificate> getMarkedForDeletion() {

    return this.certificateControls
        .stream()
        .filter(TrustedCertificateControl::isDeleteCert)
        .map(TrustedCertificateControl::getCertificate)
        .collect(Collectors.toList());
  }

  public void resetCertificates() {

    this.certificateUploadControl.resetCertificateUploadControl();
    // Only rows that are marked for deletion are reset; the other rows stay as they are.
    this.certificateControls.stream().filter(TrustedCertificateControl::isDeleteCert).forEach(TrustedCertificateControl::resetCertificate);
  }

  public Certificate getCertificate() {
    return this.certificateUploadControl.getCertificate();
  }

  public void setButtonTooltip(String tooltip) {
    // btnTooltip is created in the constructor, so it is set before this can be called.
    btnTooltip.setText(tooltip);
  }

  private void createDownloadButton() {
    btnTooltip = new Tooltip();
    btnTooltip.setText("Zertifikat herunterladen");
    btnTooltip.setShowDelay(Duration.millis(10.));
    downloadServerCertButton.setTooltip(btnTooltip);
  }

  /**
   * Starts the search at the parent, not at the node itself, and returns the first StackPane with
   * the id mainStack. It returns null once the root is passed without a match.
   */
  private StackPane getMainStackPane(Node node) {
    while (node.getParent() != null) {
      node = node.getParent();
      if (node instanceof StackPane && "mainStack".equals(node.getId())) {
        return (StackPane) node;
      }
    }
    return null;
  }
}
