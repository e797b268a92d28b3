/*
 * Holds three stacked message areas (error, warning, success), each shown only while its label has
 * text. Setters write the label text, and the error and success setters also start a 5000 ms timer
 * that clears that text again. Clearing a label hides its area, so callers never toggle visibility
 * directly.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class ResultMessageControl extends VBox {

	@FXML private VBox errorMessageContainer;
	@FXML private Label errorMessageLabel;
	@FXML private VBox warningMessageContainer;
	@FXML private Label warningMessageLabel;
	@FXML private VBox successMessageContainer;
	@FXML private Label successMessageLabel;

	public ResultMessageControl() {
		super();
		ControlUtil.loadControl(this);
		// bind result message labels visibility to content (do not forget to set the managed property)
		errorMessageContainer.visibleProperty().bind(Bindings.isNotEmpty(errorMessageLabel.textProperty()));
		// Binding managed as well as visible makes a hidden area take no layout space instead of
		// leaving a gap.
		errorMessageContainer.managedProperty().bind(Bindings.isNotEmpty(errorMessageLabel.textProperty()));
		warningMessageContainer.visibleProperty().bind(Bindings.isNotEmpty(warningMessageLabel.textProperty()));
		warningMessageContainer.managedProperty().bind(Bindings.isNotEmpty(warningMessageLabel.textProperty()));
		successMessageContainer.visibleProperty().bind(Bindings.isNotEmpty(successMessageLabel.textProperty()));
		successMessageContainer.managedProperty().bind(Bindings.isNotEmpty(successMessageLabel.textProperty()));
	}

	public void resetError() {
		errorMessageLabel.setText(null);
	}

	/**
	 * Null or an empty message hides the area at once; otherwise the text stays for 5000 ms.
	 */
	public void setError(String message) {
		errorMessageLabel.setText(message);
		Timeline timeline = new Timeline(
				new KeyFrame(
						Duration.millis(5000),
						(ActionEvent event) -> errorMessageLabel.setText(null)));

		timeline.play();
	}

	public void setErrors(List<String> messages) {
		// Messages are joined one per line, so two errors show as two lines; an empty list gives
		// an empty string and keeps the area hidden.
		errorMessageLabel.setText(String.join("\n", messages));
		Timeline timeline = new Timeline(
				new KeyFrame(
						Duration.millis(5000),
						(ActionEvent event) -> errorMessageLabel.setText(null)));

		timeline.play();
	}

	/**
	 * Unlike errors and success, a warning has no timer and stays until reset or a success
	 * message.
	 */
	public void setWarning(String message) {
		warningMessageLabel.setText(message);
	}

	public void resetSuccess() {
		successMessageLabel.setText(null);
	}

	public void setSuccess(String message) {
		successMessageLabel.setText(message);
		// An empty string hides the other two areas just as null does, since both count as empty.
		warningMessageLabel.setText("");
		errorMessageLabel.setText("");
		Timeline timeline = new Timeline(
				new KeyFrame(
						Duration.millis(5000),
						(ActionEvent event) -> successMessageLabel.setText(null)));

		timeline.play();
	}

	/**
	 * The warning label is left as it is here; resetWarning clears it.
	 */
	public void reset() {
		resetError();
		successMessageLabel.setText(null);
	}

	public void resetWarning() {
		warningMessageLabel.setText(null);
	}
}
