/*
 * Lets the user pick the install4j update schedule from a combo box and start the update client by
 * hand. initialize reads the schedule from the registry, then fills and preselects the combo box,
 * keeping the choice in selectedSchedule. The registry is written again only when
 * maybeUpdateScheduleRegistry runs with changed set. triggerUpdateCheck starts the update client
 * and reports the outcome in the ResultMessageControl given to initialize, so initialize must run
 * first.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;

import de.garvatia.dranovia.clientmodul.core.developer.DeveloperToolsConfiguration;
import de.garvatia.dranovia.clientmodul.core.util.Install4jUtil;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import jakarta.inject.Inject;

import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevToolsAutoupdateControl extends VBox {

    private static final Logger LOG = LoggerFactory.getLogger(DevToolsAutoupdateControl.class);

    /**
     * Maps combo box labels to schedules; Map.of defines no iteration order, so the order of the
     * listed entries is not fixed.
     */
    private static final Map<String, UpdateSchedule> SCHEDULE_MAPPING = Map.of(
            "Deaktiviert", UpdateSchedule.NEVER,
            "Bei jedem Start", UpdateSchedule.ON_EVERY_START,
            "Täglich", UpdateSchedule.DAILY,
            "Wöchentlich", UpdateSchedule.WEEKLY,
            "Monatlich", UpdateSchedule.MONTHLY);

    @FXML
    private ComboBox<String> cbUpdateModes;

    @Inject
    private DeveloperToolsConfiguration devToolsConfig;

    private UpdateSchedule selectedSchedule;

    private boolean changed = false;

    private ResultMessageControl resultMessageControl;

    public DevToolsAutoupdateControl() {
        // DeltaSpike injects devToolsConfig into this instance before the control is loaded.
        BeanProvider.injectFields(this);
        ControlUtil.loadControl(this);
    }

    public void initialize(ResultMessageControl resultMessageControl) {
        this.resultMessageControl = resultMessageControl;
        changed = false;
        selectedSchedule = UpdateScheduleRegistry.getUpdateSchedule();
        // With no stored schedule, 'on every start' is assumed and written to the registry at
        // once.
        if (selectedSchedule == null) {
            selectedSchedule = UpdateSchedule.ON_EVERY_START;
            UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.ON_EVERY_START);
        }
        SCHEDULE_MAPPING.keySet().forEach(us -> cbUpdateModes.getItems().add(us));

        // Registered before the preselection below, so selecting the current schedule already sets
        // changed, and a later maybeUpdateScheduleRegistry writes back the same schedule. Labels
        // missing from the map are ignored.
        cbUpdateModes.getSelectionModel().selectedItemProperty()
                .addListener((options, oldValue, newValue) -> {
                    UpdateSchedule schedule = SCHEDULE_MAPPING.get(newValue);
                    if (schedule != null) {
                        selectedSchedule = schedule;
                        changed = true;
                    }
                });
        for (var entry : SCHEDULE_MAPPING.entrySet()) {
            // Matches by schedule id; if no entry matches, nothing is selected and changed stays
            // false.
            if (StringUtils.equals(entry.getValue().getId(), selectedSchedule.getId())) {
                cbUpdateModes.getSelectionModel().select(entry.getKey());
            }
        }
    }

    public void maybeUpdateScheduleRegistry() {
        if (changed) {
            UpdateScheduleRegistry.setUpdateSchedule(selectedSchedule);
        }
    }

    @FXML
    public void triggerUpdateCheck() {
        if (!UpdateScheduleRegistry.checkAndReset()) {
        }
        try {
            Install4jUtil.startUpdateClient(devToolsConfig.showMenu());
            // Messages are posted through Platform.runLater so the control is updated on the
            // JavaFX thread; a failure is logged and shown as an error message.
            Platform.runLater(() -> resultMessageControl.setSuccess("Updateclient gestartet"));
        } catch (Exception e) {
            LOG.error("An error occurred...", e);
            Platform.runLater(() -> resultMessageControl.setError("Fehler beim Update"));
        }
    }
}
