/*
 * Base for settings pages that are VBoxes built from their own FXML, where each input carries a
 * configuration property name as its user data. Construction loads the layout, injects CDI fields,
 * calls initializePropertyNameOfInputFields, then reads those properties into a map and fills the
 * fields from it. Saving validates the map through the subclass and hands it to the configuration
 * service on a background task while a spinner blocks the page; cancel rereads the properties.
 * Subclasses hook in through the abstract methods and the before-save and after-save callbacks.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.core.crypto.konnektor.KonnektorStatusService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import jakarta.inject.Inject;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.deltaspike.core.api.config.ConfigResolver;
import org.apache.deltaspike.core.api.provider.BeanProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSettingsController extends VBox {

    protected static final int TEXT_FIELD_MAX_LENGTH = 1024;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSettingsController.class);

    protected Image statusErrorImage;
    protected Image statusSuccessImage;
    protected Image statusUncheckedImage;

    @FXML
    protected ResultMessageControl resultMessage;
    @FXML
    private SavePropertiesControl savePropertiesControl;

    /**
     * Captured once in the constructor; reading and refilling both work on this list rather than
     * on fresh getInputFields calls.
     */
    private final List<Node> inputFields;
    @Inject
    private CmConfigService cmConfigService;
    @Inject
    private KonnektorStatusService konnektorStatusService;
    /**
     * Maps property name to value for this page only; it is the same map that validation receives
     * and that gets saved.
     */
    private Map<String, String> props;

    private String konnektorIdContext;

    protected abstract List<String> validateAndGetErrors(Map<String, String> props);

    protected abstract List<Node> getInputFields();

    /**
     * Calls getInputFields anew instead of using the cached list.
     */
    protected List<TextField> getTextInputFields() {
        return getInputFields().stream().filter(TextField.class::isInstance).map(TextField.class::cast).collect(Collectors.toList());
    }

    protected abstract void initializePropertyNameOfInputFields();

    public AbstractSettingsController() {
        // The FXML name comes from the class name, so TlsSettingsController loads
        // tlsSettings.fxml. Subclass field initializers have not yet run when the abstract methods
        // below are called from here.
        ControlUtil.loadControl(this, StringUtils.uncapitalize(StringUtils.removeEnd(getClass().getSimpleName(), "Controller")) + ".fxml");
        BeanProvider.injectFields(this);
        loadStatusImages();
        initializePropertyNameOfInputFields();
        inputFields = getInputFields();
        readPropertiesAndUpdateFields();
    }

    public AbstractSettingsController(String konnektorIdContext) {
        ControlUtil.loadControl(this, StringUtils.uncapitalize(StringUtils.removeEnd(getClass().getSimpleName(), "Controller")) + ".fxml");
        BeanProvider.injectFields(this);
        // Set before the subclass names its inputs, so it can use the connector id when building
        // property names.
        this.konnektorIdContext = konnektorIdContext;
        loadStatusImages();
        initializePropertyNameOfInputFields();
        inputFields = getInputFields();
        readPropertiesAndUpdateFields();
    }

    /**
     * Replaces props with a newly read map, so values held in the old map are dropped. Duplicate
     * property names across inputs make toMap throw IllegalStateException, and missing properties
     * read as the empty string.
     */
    private void readPropertiesAndUpdateFields() {
        resultMessage.resetSuccess();

        // start only with the applicable properties for this page
        props = inputFields.stream()
            .map(Node::getUserData)
            .filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.toMap(propName -> propName, propName -> ConfigResolver.getPropertyValue(propName, "")));

        updateFields();
    }

    protected final Map<String, String> getProps() {
        return props;
    }

    /**
     * Clears errors and invalid markings, then sets each named text field to its value in props;
     * other field types are left to updateNonTextFields.
     */
    private void updateFields() {
        resultMessage.resetError();

        // reset validation special css class
        resetFieldValidationState();

        inputFields.stream()
            .filter(f -> f.getUserData() != null)
            .filter(TextField.class::isInstance)
            .map(TextField.class::cast)
            .forEach(f -> f.setText(props.get(f.getUserData().toString())));

        updateNonTextFields(props);
    }

    protected void resetFieldValidationState() {
        inputFields.forEach(ControlUtil::removeStyleInvalid);
    }

    protected abstract void updateNonTextFields(Map<String, String> props);

    @FXML
    public void initialize() {
        // Pages whose FXML has no save control get no save or cancel handlers.
        if (savePropertiesControl != null) {
            savePropertiesControl.setOnSaveAction(this::onSubmit);
            savePropertiesControl.setOnCancelAction(this::onCancel);
        }
    }

    @FXML
    protected void onCancel() {
        readPropertiesAndUpdateFields();
    }

    @FXML
    protected void onSubmit() {
        resultMessage.reset();
        // If validation returns any errors, the messages are shown and nothing is saved.
        List<String> errors = validateAndGetErrors(props);

        if (!errors.isEmpty()) {
            resultMessage.setErrors(errors);
            return;
        }

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(50, 50);
        // The spinner goes into the nearest StackPane ancestor. Only when none exists is a new
        // StackPane added to this page, and only that one is removed again afterwards, since an
        // ancestor is not among this page's children.
        StackPane overlay = findAncestorStackPane();
        if (overlay == null) {
            overlay = new StackPane();
            getChildren().add(overlay);
        }
        // Disabling the overlay blocks input while the save runs.
        overlay.setDisable(true);
        overlay.getChildren().add(spinner);

        Service<Void> saveService = new Service<>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<>() {
                    @Override
                    protected Void call() throws Exception {
                        // These calls run on the background thread, so an onBeforeSaveProperties
                        // override must not touch the UI.
                        onBeforeSaveProperties(props);
                        cmConfigService.saveProperties(props);
                        return null;
                    }
                };
            }
        };

        var finalOverlay = overlay;
        // Service handlers run on the JavaFX thread; on success the fields are refilled from the
        // saved map.
        saveService.setOnSucceeded(e -> {
            finalOverlay.getChildren().remove(spinner);
            getChildren().remove(finalOverlay);
            finalOverlay.setDisable(false);
            resultMessage.setSuccess("Die Einstellungen wurden erfolgreich gespeichert.");
            updateFields();
            afterSaveProperties();
        });
        // On failure the fields keep what was entered and only an error message is shown.
        saveService.setOnFailed(e -> {
            finalOverlay.getChildren().remove(spinner);
            getChildren().remove(finalOverlay);
            finalOverlay.setDisable(false);
            LOG.error("Could not store the settings", saveService.getException());

            resultMessage.setError("Die Einstellungen konnten nicht gespeichert werden.");
            afterSaveProperties();
        });

        saveService.start();
    }

    private StackPane findAncestorStackPane() {
        for (Parent p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof StackPane) {
                return (StackPane)p;
            }
        }
        return null;
    }

    protected void onBeforeSaveProperties(Map<String, String> props) {
        // nop, can be overridden by children
    }

    protected void afterSaveProperties() {
        // nop, can be overridden by children
    }

    protected String getKonnektorIdContext() {
        return konnektorIdContext;
    }

    protected void setKonnektorIdContext(String konnektorIdContext) {
        this.konnektorIdContext = konnektorIdContext;
    }

    private void loadStatusImages() {
        statusSuccessImage = new Image(getFileFromResource("images/connection-test-icons/status-success.png").toString());
        statusErrorImage = new Image(getFileFromResource("images/connection-test-icons/status-error.png").toString());
        statusUncheckedImage = new Image(getFileFromResource("images/connection-test-icons/status-unchecked.png").toString());
    }

    protected boolean checkKonnektorStatus(String konnektorId) {
        // Both checks must pass; isAccessible is skipped when the connector is not compatible.
        return konnektorStatusService.isCompatible(konnektorId) && konnektorStatusService.isAccessible(konnektorId);
    }

    /**
     * The class loader resolves names from the classpath root, not from this class's package; a
     * missing file throws IllegalArgumentException, which aborts construction.
     */
    private URL getFileFromResource(String fileName) {
        ClassLoader classLoader = getClass().getClassLoader();
        URL url = classLoader.getResource(fileName);
        if (url == null) {
            throw new IllegalArgumentException("file not found! " + fileName);
        } else {
            return url;
        }
    }
}
