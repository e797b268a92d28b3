/*
 * Lists every configured connector in a two-column table, with a link to its settings and a
 * connection-status icon, and checks connectivity on a background JavaFX Service. Results go into
 * the static map from KonnektorStatusHolder.getKonnektorStatusMap(), which the worker task writes
 * and the table build reads through mapKonnektorStatusToFlag. The constructor starts a check only
 * for connectors not yet in that map and builds the table at once with the statuses known at that
 * moment. When a check succeeds, the table is rebuilt. The refresh button repeats the check for
 * all connectors.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatus;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusHolder;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusService;
import de.garvatia.dranovia.clientmodul.proxy.ui.NavigationService;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class KonnektorOverviewController extends AbstractSettingsController {

    /**
     * Supplies the connector ids and the standard connector id, both on the UI thread and inside
     * the worker task.
     */
    @Inject
    private CmConfigService cmConfigService;

    @Inject
    private NavigationService navigationService;

    @Inject
    private KonnektorStatusService konnektorStatusService;

    /**
     * Holds the table area; a progress indicator is laid over it while a check runs.
     */
    @FXML
    private StackPane tableArea;

    @FXML
    private HBox buttonBox;

    /**
     * Holds only the overview table; each rebuild clears it first.
     */
    @FXML
    private VBox tableBox;

    /**
     * Starts the check before building the table. Because the check runs in the background, this
     * first table can show statuses from before it finishes; the succeeded handler then replaces
     * the table.
     */
    public KonnektorOverviewController() {
        BeanProvider.injectFields(this);

        updateKonnektorStatus(true);
        buildOverviewTable();
    }

    /**
     * Rebuilds the whole table on every call. Clearing tableBox first makes each new table replace
     * the old one instead of stacking beneath it.
     */
    private void buildOverviewTable() {
        tableBox.getChildren().clear();

        TableView<KonnektorOverviewRow> overviewTable = new TableView<>();
        List<String> konnektorIds = this.cmConfigService.getKonnektorIds();
        ObservableList<KonnektorOverviewRow> rows = FXCollections.observableArrayList();
        // A null standard id is replaced so that equals can be called without a null check.
        String standardKonnektor = Optional.ofNullable(this.cmConfigService.getStandardKonnektorId()).orElse("");

        for (String konnektorId : konnektorIds) {
            Hyperlink konnektorIdLink;

            // Only the standard connector's link text gets the suffix (Standard), and the suffix
            // also affects sorting.
            if (standardKonnektor.equals(konnektorId)) {
                konnektorIdLink = new Hyperlink(konnektorId + " (Standard)");
            } else {
                konnektorIdLink = new Hyperlink(konnektorId);
            }

            // Each link captures its own konnektorId and opens that connector's settings view
            // through NavigationService.refresh.
            konnektorIdLink.setOnAction(event -> this.navigationService
                    .refresh(new KonnektorSettingsController(konnektorId, Optional.empty())));

            // The icon comes from the status flag that KonnektorStatusHolder derives for this id.
            rows.add(new KonnektorOverviewRow(konnektorIdLink, new ImageView(
                    getStatusImageByStatus(KonnektorStatusHolder.mapKonnektorStatusToFlag(konnektorId)))));
        }

        TableColumn<KonnektorOverviewRow, Hyperlink> konnektorIdCol = new TableColumn<>("Konnektor ID");
        konnektorIdCol.setReorderable(false);
        konnektorIdCol.getStyleClass().add("id-column");
        konnektorIdCol.setResizable(false);
        // PropertyValueFactory finds getKonnektorIdLink on KonnektorOverviewRow by this name, so
        // the getter and this string must match.
        konnektorIdCol.setCellValueFactory(new PropertyValueFactory<>("konnektorIdLink"));
        // Puts a null link first and otherwise orders by visible text. For example, A sorts before
        // A (Standard) because it is a prefix of it.
        konnektorIdCol.setComparator((o1, o2) -> {
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            if (Objects.equals(o1.getText(), o2.getText())) {
                return 0;
            }
            return o1.getText().compareTo(o2.getText());
        });

        TableColumn<KonnektorOverviewRow, ImageView> konnektorStatusCol = new TableColumn<>("Verbindung");
        konnektorStatusCol.setReorderable(false);
        konnektorStatusCol.getStyleClass().add("status-column");
        konnektorStatusCol.setSortable(false);
        konnektorStatusCol.setResizable(false);
        // Resolves getStatusImage on the row by the name statusImage.
        konnektorStatusCol.setCellValueFactory(new PropertyValueFactory<>("statusImage"));

        overviewTable.getColumns().addAll(konnektorIdCol, konnektorStatusCol);
        overviewTable.setItems(rows);
        // Both columns are fixed-size, so only this listener sizes them: a table 400 pixels wide
        // gives columns of 260 and 140.
        overviewTable.widthProperty().addListener((observable, oldWidth, newWidth) -> {
            double tableWidth = newWidth.doubleValue();
            konnektorIdCol.setPrefWidth(tableWidth * 0.65);
            konnektorStatusCol.setPrefWidth(tableWidth * 0.35);
        });

        tableBox.getChildren().add(overviewTable);
        overviewTable.setEditable(false);
    }

    @Override
    protected void initializePropertyNameOfInputFields() {
        // no properties for this view.
    }

    @Override
    protected List<Node> getInputFields() {
        // Returns a new empty list because this view has no input controls.
        return new ArrayList<>();
    }

    @Override
    protected void updateNonTextFields(Map<String, String> props) {
    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> props) {
        // Nothing to validate.
        return new ArrayList<>();
    }

    @FXML
    void onCreateKonnektorSettings() {
        // Replaces the main content with the create-connector view; the row links use refresh
        // instead.
        this.navigationService.setMainContent(new CreateKonnektorSettingsController());
    }

    /**
     * Button handler that rechecks every connector, including those already in the status map.
     */
    @FXML
    private void updateAllKonnektorStatus() {
        updateKonnektorStatus(false);
    }

    /**
     * Runs the checks on a JavaFX Service, so the network work stays off the UI thread. With
     * onlyNotInMemory set, any id that already has an entry in the shared map is skipped. Each
     * check stores true; a false result or any exception stores false instead.
     */
    private void updateKonnektorStatus(boolean onlyNotInMemory) {
        Service<Boolean> service = new Service<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                return new Task<Boolean>() {
                    @Override
                    protected Boolean call() {
                        // The ids are read again on the worker thread when the task runs, not
                        // taken from the table.
                        List<String> konnektorIds = KonnektorOverviewController.this.cmConfigService.getKonnektorIds();

                        for (String konnektorId : konnektorIds) {
                            if (onlyNotInMemory) {
                                if (!KonnektorStatusHolder.getKonnektorStatusMap().containsKey(konnektorId)) {
                                    try {
                                        // Nur wenn Konnektor noch nicht in Map abgelegt ist. Wird zum Start der UI
                                        // benutzt
                                        if (checkKonnektorStatus(konnektorId)) {
                                            KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, true);
                                            LogTool.logOperation(LogTool.LogSeverity.INFO,
                                                    "Konnektor {} Status: Verbunden", konnektorId);
                                        } else {
                                            KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, false);
                                            LogTool.logOperation(LogTool.LogSeverity.INFO,
                                                    "Konnektor {} Status: Nicht verbunden", konnektorId);
                                        }
                                    } catch (Exception ex) {
                                        // An exception counts as not connected and is caught per
                                        // id, so one failing connector does not end the loop.
                                        KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, false);

                                        LogTool.logOperation(LogTool.LogSeverity.INFO,
                                                "Konnektor {} Status: Nicht verbunden", konnektorId);
                                    }
                                }
                            } else {
                                try {
                                    // Auch wenn bereits in der Statusmap enthalten. Wird gemacht, wenn Benutzer den
                                    // button klickt um den Connection Status explizit abzufragen
                                    if (checkKonnektorStatus(konnektorId)) {
                                        KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, true);
                                        LogTool.logOperation(LogTool.LogSeverity.INFO,
                                                "Konnektor {} Status: Verbunden", konnektorId);
                                    } else {
                                        KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, false);

                                        LogTool.logOperation(LogTool.LogSeverity.INFO,
                                                "Konnektor {} Status: Nicht verbunden", konnektorId);
                                    }
                                } catch (Exception ex) {
                                    KonnektorStatusHolder.getKonnektorStatusMap().put(konnektorId, false);

                                    LogTool.logOperation(LogTool.LogSeverity.INFO,
                                            "Konnektor {} Status: Nicht verbunden", konnektorId);
                                }
                            }
                        }

                        // The succeeded handler does not read this value; reaching the end of the
                        // task is what matters.
                        return true;
                    }
                };
            }
        };

        // While the check runs, a progress indicator at most 50 by 50 pixels covers tableArea, and
        // all current children of tableBox and buttonBox are disabled.
        ProgressIndicator statusCheckIndicator = new ProgressIndicator();
        statusCheckIndicator.setMaxWidth(50);
        statusCheckIndicator.setMaxHeight(50);
        tableArea.getChildren().add(statusCheckIndicator);
        tableBox.getChildren().forEach(elm -> elm.setDisable(true));
        buttonBox.getChildren().forEach(elm -> elm.setDisable(true));

        // JavaFX runs this handler on the application thread, so it can change the scene graph: it
        // removes the indicator, re-enables the controls and rebuilds the table with the new
        // statuses.
        service.setOnSucceeded(event -> {
            tableArea.getChildren().remove(statusCheckIndicator);
            tableBox.getChildren().forEach(elm -> elm.setDisable(false));
            buttonBox.getChildren().forEach(elm -> elm.setDisable(false));

            buildOverviewTable();
        });

        // start() launches the task in the background and returns at once.
        service.start();
    }

    /**
     * Starts from the error image, so any status other than CONNECTED or UNCHECKED shows as an
     * error. konnektorStatus must not be null, because equals is called on it.
     */
    private Image getStatusImageByStatus(KonnektorStatus konnektorStatus) {
        Image statusImage = statusErrorImage;

        if (konnektorStatus.equals(KonnektorStatus.CONNECTED)) {
            statusImage = statusSuccessImage;
        } else if (konnektorStatus.equals(KonnektorStatus.UNCHECKED)) {
            statusImage = statusUncheckedImage;
        }

        return statusImage;
    }

    /**
     * Returns the konnektorId context of the parent class.
     */
    public String getKonnektorContext() {
        String konnektorId = this.getKonnektorIdContext();

        return konnektorId;
    }
}
