/*
 * Controller of the developer settings dialog, built on AbstractSettingsController. Initialization
 * hands the shared result message to the keystore and autoupdate controls and sets the two check
 * boxes from the core configuration. On submit it saves both flags as properties, then lets the
 * keystore control write its queued certificates and the autoupdate control update its schedule,
 * and finally runs the base submit. Any exception stops the remaining steps, is logged and is
 * shown in the result message.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.config.KonnektorConnectionChangeEvent;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.event.Event;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;

/** Controller of the developer settings dialog */
public class DevToolsSettingsController extends AbstractSettingsController {

    // DeltaSpike
    @Inject private Event<KonnektorConnectionChangeEvent> eventPublisher;
    @Inject private CoreConfigurationService coreConfigurationService;
    @Inject private CmConfigService cmConfigService;

    // GUI elements
    /** For administration of the local keystore */
    @FXML private DevToolsKeystoreControl dtKeystoreControl;

    @FXML private DevToolsAutoupdateControl dtAutoupdateControl;
    @FXML private CheckBox activateQaSettingsCheckBox;
    @FXML private CheckBox activateSaveEmailDataCheckBox;

    @Override
    protected void initializePropertyNameOfInputFields() {
        dtKeystoreControl.initialize(resultMessage);
        dtAutoupdateControl.initialize(resultMessage);
        activateSaveEmailDataCheckBox.setSelected(
                coreConfigurationService.isWriteDebugEmailsEnabled());
        activateQaSettingsCheckBox.setSelected(coreConfigurationService.isQaLoggingEnabled());
    }

    @Override
    protected List<Node> getInputFields() {
        // Only the keystore control is reported as an input field; the check boxes are read
        // directly in onSubmit.
        return Collections.singletonList(dtKeystoreControl);
    }

    @Override
    protected void updateNonTextFields(Map<String, String> mappedPropertyValues) {
        // nothing to update here
    }

    @Override
    protected List<String> validateAndGetErrors(Map<String, String> data) {
        // No validation applies, so an empty list is always returned.
        return new ArrayList<>();
    }

    @Override
    protected void onSubmit() {
        try {
            Map<String, String> props = new HashMap<>();
            // Flags are stored as the strings "true" or "false" under these property keys.
            props.put(
                    "clientmodul.core.qa.logging.enabled",
                    Boolean.toString(activateQaSettingsCheckBox.isSelected()));
            props.put(
                    "clientmodul.core.writeDebugEmailFiles",
                    Boolean.toString(activateSaveEmailDataCheckBox.isSelected()));
            cmConfigService.saveProperties(props);

            // Runs after the properties are saved, so a failed save means no certificates are
            // written.
            dtKeystoreControl.storeSubmittedValues();
            dtAutoupdateControl.maybeUpdateScheduleRegistry();

            // The base submit runs only when every step above succeeded.
            super.onSubmit();
        } catch (Exception e) {
            LogTool.logOperation(
                    LogTool.LogSeverity.ERROR, "Fehler beim Speichern der Konfiguration", e);
            resultMessage.setError(e.getMessage());
        }
    }
}
