/*
 * Static checks for JavaFX text fields that append German messages to a list the caller supplies.
 * Each message is prefixed with the text of the Label placed just before the field. Failing empty,
 * uniqueness and character checks also add the invalid style class through ControlUtil. Parse
 * failures from ConfigurationUtils add only the exception message, so several checks can feed one
 * list before it is reported.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.validation;

import de.garvatia.dranovia.clientmodul.core.config.CmConfigService;
import de.garvatia.dranovia.clientmodul.proxy.ui.util.ControlUtil;
import de.garvatia.dranovia.clientmodul.util.be.config.ConfigurationUtils;

import java.net.MalformedURLException;
import java.util.List;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Service to handle field validations.
 */
public class FieldValidationService {
    /**
     * Blank means null, empty or whitespace only, e.g. "  " fails; the field then gets the invalid
     * style and a message.
     */
    public static boolean validateNotEmpty(TextField textField, List<String> errors) {
        if(StringUtils.isBlank(textField.getText())) {
            ControlUtil.addStyleInvalid(textField);
            errors.add(determineFieldLabel(textField) + ": Bitte geben Sie einen Wert ein.");
            return false;
        }
        return true;
    }

    public static boolean validateHttpsUri(TextField textField, List<String> errors) {
        // The boolean reflects only the parse. An empty field is reported through the error and
        // style from validateNotEmpty, and the method then returns true.
        if(validateNotEmpty(textField, errors)) {
            try {
                ConfigurationUtils.parseHttpsUri(textField.getText());
            } catch (Exception e) {
                // A parse failure adds the exception's localized message but sets no invalid
                // style.
                errors.add(determineFieldLabel(textField) + ": " + e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }

    public static boolean validatePort(TextField textField, List<String> errors) {
        if(validateNotEmpty(textField, errors)) {
            try {
                ConfigurationUtils.parsePort(textField.getText());
            } catch (Exception e) {
                errors.add(determineFieldLabel(textField) + ": " + e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }

    public static boolean validateTimeout(TextField textField, List<String> errors) {
        if(validateNotEmpty(textField, errors)) {
            try {
                ConfigurationUtils.parseTimeout(textField.getText());
            } catch (Exception e) {
                errors.add(determineFieldLabel(textField) + ": " + e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * min, max and name are passed unchanged to ConfigurationUtils.parseInt, whose exception
     * message is shown on failure.
     */
    public static boolean validateInt(TextField textField, Integer min, Integer max, String name, List<String> errors) {
        if(validateNotEmpty(textField, errors)) {
            try {
                ConfigurationUtils.parseInt(textField.getText(), min, max, name);
            } catch (Exception e) {
                errors.add(determineFieldLabel(textField) + ": " + e.getLocalizedMessage());
                return false;
            }
        }
        return true;
    }

    public static boolean validateUniqueKonnektorId(CmConfigService cmConfigService, TextField textField, List<String> errors) {
        // Rejects text already among the configured Konnektor IDs; the text is not trimmed before
        // the lookup.
        if(cmConfigService.getKonnektorIds().contains(textField.getText())) {
            ControlUtil.addStyleInvalid(textField);
            errors.add(determineFieldLabel(textField) + ": Ein Konnektor mit dieser ID existiert bereits.");
            return false;
        }
        return true;
    }

    public static boolean validateKonnektorIdCharacters(TextField textField, List<String> errors) {
        String regex = "^[a-zA-Z0-9_-]*";

        // Pattern.matches needs the whole text to match, and the * admits an empty string; e.g.
        // "kon_1-A" passes while "kon 1" fails on the space.
        if(!Pattern.matches(regex, textField.getText())) {
            ControlUtil.addStyleInvalid(textField);
            errors.add(determineFieldLabel(textField) + ": Nicht erlaubte Zeichen enthalten");
            return false;
        }
        return true;
    }

    /**
     * Only a MalformedURLException becomes an error. No style is set and nothing is returned, so
     * callers see the outcome only in the list.
     */
    public static void validateUrlAndIP(TextField textField, List<String> errors) {
        try {
            ConfigurationUtils.validateLocalUrlAndIP(textField.getText());
        } catch (MalformedURLException ex) {
            errors.add(determineFieldLabel(textField) + ": " + ex.getMessage());
        }
    }
    public static boolean validateStringMaxLength255(TextField textField, List<String> errors) {
        try {
            ConfigurationUtils.validateStringMaxLength255(textField.getText());
            return true;
        } catch (Exception e) {
            // No invalid style is set here either, and the fixed message replaces the exception's.
            errors.add(determineFieldLabel(textField) +  ": Zu viele Zeichen enthalten");
            return false;
        }
    }

    public static void validateApiUser(TextField userField, TextField passField, List<String> errors) {
        boolean hasUser = StringUtils.isNotBlank(userField.getText());
        boolean hasPass = StringUtils.isNotBlank(passField.getText());
        boolean allBlank = StringUtils.isAllBlank(userField.getText(), passField.getText());

        // Invalid styles left from an earlier run are removed from both fields first, so a pair
        // corrected since then is no longer marked.
        ControlUtil.removeStyleInvalid(userField, passField);
        // Both blank passes. Exactly one filled, e.g. user "admin" with an empty password, marks
        // both fields. The password is checked only when both fields are filled.
        if (!allBlank && (!hasUser || !hasPass)) {
            ControlUtil.addStyleInvalid(userField);
            ControlUtil.addStyleInvalid(passField);
            errors.add(determineFieldLabel(userField) + "," + determineFieldLabel(passField) + ": Bitte geben Sie für beide Felder Werte ein, oder lassen Sie beide Felder aus.");

        } else if (!allBlank && (!ConfigurationUtils.validateApiPassword(passField.getText()))) {
            ControlUtil.addStyleInvalid(passField);
            errors.add(determineFieldLabel(passField) + System.lineSeparator() + "Mindestens 8 Zeichen lang " +
                    " \n Maximal 256 Zeichen lang und 3 der 4 folgenden Eigenschaften:" +
                    "\n- Mindestens eine Zahl [0-9]" +
                    "\n- Mindestens ein kleiner Buchstabe [a-z]" +
                    "\n- Mindestens ein großer Buchstabe [A-Z]" +
                    "\n- Mindestens ein Sonderzeichen [*.!@#$%^&(){}[]:;'<>,?/~_+-=|\\]");
        }
    }

    public static String validateKonnektorUri(TextField textField, List<String> errors) {
        // Its result is not used; the URI is still built from the text afterwards.
        validateNotEmpty(textField, errors);
        try {
            // Surrounding whitespace is trimmed before building. Any exception, including one from
            // a null text, ends in one generic error and an empty result.
            String konnektorUri = ConfigurationUtils.buildKonnektorUri(textField.getText().trim());
            ConfigurationUtils.validateKonnektorUri(konnektorUri);
            return konnektorUri;
        } catch (Exception e) {
            errors.add(determineFieldLabel(textField) + ": Fehlerhaft konfigurierte Konnektor-URI");
            return "";
        }
    }

    /**
     * Takes the label from the sibling directly before the field in its parent, e.g. [Label
     * "Port", TextField] gives "Port". A field placed first, or after a non-Label, gives "?". The
     * field must have a parent.
     */
    private static String determineFieldLabel(TextField textField) {
        var children = textField.getParent().getChildrenUnmodifiable();
        int inputFieldIndex = children.indexOf(textField);
        if(inputFieldIndex != 0) {
            Node node = children.get(inputFieldIndex - 1);
            if(node instanceof Label) {
                return ((Label)node).getText();
            }
        }
        return "?";
    }
}
