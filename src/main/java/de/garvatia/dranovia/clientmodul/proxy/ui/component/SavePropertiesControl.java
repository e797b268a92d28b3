/*
 * Wraps a save and a cancel button whose clicks run callbacks set by the owning view. Either
 * handler does nothing until its callback is set.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.apache.deltaspike.core.api.provider.BeanProvider;

public class SavePropertiesControl extends VBox {

	@FXML private Button saveBtn;
	@FXML private Button cancelBtn;
	private Runnable onSaveAction;
	private Runnable onCancelAction;

	public SavePropertiesControl() {
		BeanProvider.injectFields(this);
		ControlUtil.loadControl(this);
	}

	@FXML
	private void onCancel(ActionEvent event) {
		if (onCancelAction != null) {
			onCancelAction.run();
		}
	}

	@FXML
	private void onSubmit(ActionEvent event) {
		if (onSaveAction != null) {
			onSaveAction.run();
		}
	}

	/**
	 * Each call replaces the earlier callback; passing null turns the save click into a no-op.
	 */
	public void setOnSaveAction(Runnable onSaveAction) {
		this.onSaveAction = onSaveAction;
	}

	public void setOnCancelAction(Runnable onCancelAction) {
		this.onCancelAction = onCancelAction;
	}
}
