package de.garvatia.dranovia.clientmodul.proxy.ui;

import de.garvatia.dranovia.clientmodul.TestKonnektor;
import de.garvatia.dranovia.clientmodul.TestProgram;
import de.garvatia.dranovia.clientmodul.proxy.ui.component.MenuSelectionService;

import jakarta.enterprise.inject.spi.CDI;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;

/**
 * The settings window of the desktop start in the started program: the stage is handed to the navigation as the
 * start's {@code @Startup} event hands it, and the window is opened as the tray's "Einstellungen" entry opens it (an
 * {@link OpenSettingsMenuEvent}). Pages are driven on the FX thread through their fields and buttons, as a user does.
 */
public final class SettingsWindow {

    private static Stage stage;

    private SettingsWindow() {
    }

    /** Starts the program with the Konnektor stand-in as its standard Konnektor and opens the window (once). */
    public static synchronized void open() throws Exception {
        TestKonnektor.start();
        if (stage == null) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // the FX runtime runs already
            }
            Platform.setImplicitExit(false);
            Stage created = fx(Stage::new);
            ((NavigationServiceImpl) TestProgram.bean(NavigationService.class)).onStartupStage(created);
            CDI.current().getBeanManager().getEvent().select(OpenSettingsMenuEvent.class).fire(new OpenSettingsMenuEvent());
            await(() -> fx(created::isShowing));
            stage = created;
        }
    }

    /** Presses the menu's toggle with the given fx:id and returns the page it shows. */
    public static Parent menu(String toggleId) throws Exception {
        return fx(() -> {
            ((ButtonBase) stage.getScene().lookup("#" + toggleId)).fire();
            return (Parent) MenuSelectionService.getSelectedController();
        });
    }

    /** The page the window shows. */
    public static Parent page() throws Exception {
        return fx(() -> (Parent) MenuSelectionService.getSelectedController());
    }

    public static void type(Parent page, String fieldId, String text) throws Exception {
        fx(() -> {
            ((TextInputControl) page.lookup("#" + fieldId)).setText(text);
            return null;
        });
    }

    /** Presses the button (or radio button, check box) with the given fx:id or, failing that, the given text. */
    public static void press(Parent page, String idOrText) throws Exception {
        fx(() -> {
            button(page, idOrText).fire();
            return null;
        });
    }

    /** Presses the button, which opens a dialog, and answers the dialog with the given button. */
    public static void press(Parent page, String idOrText, ButtonType answer) throws Exception {
        fx(() -> {
            // runs in the dialog's own event loop, once the dialog shows
            Platform.runLater(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (ButtonBase) ((DialogPane) w.getScene().getRoot()).lookupButton(answer))
                    .findFirst().orElseThrow().fire());
            button(page, idOrText).fire();
            return null;
        });
    }

    /** The page's error message. */
    public static String error(Parent page) throws Exception {
        return fx(() -> ((Label) page.lookup("#errorMessageLabel")).getText());
    }

    /** Waits until the page shows its success message, which it shows once the save is done. */
    public static void awaitSaved(Parent page) throws Exception {
        await(() -> StringUtils.isNotEmpty(fx(() -> ((Label) page.lookup("#successMessageLabel")).getText())));
    }

    public static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 60 s");
            }
            Thread.sleep(100);
        }
    }

    private static ButtonBase button(Parent page, String idOrText) {
        ButtonBase byId = idOrText.matches("\\w+") ? (ButtonBase) page.lookup("#" + idOrText) : null;
        return byId != null ? byId
                : (ButtonBase) find(page, n -> n instanceof ButtonBase && idOrText.equals(((Labeled) n).getText()));
    }

    private static Node find(Parent parent, Predicate<Node> wanted) {
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (wanted.test(child)) {
                return child;
            }
            if (child instanceof Parent p) {
                Node found = find(p, wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
