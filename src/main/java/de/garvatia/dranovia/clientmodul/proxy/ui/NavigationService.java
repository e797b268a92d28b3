/*
 * Contract for swapping the page in the main window's pane, setting each page's layout, raising
 * the window and rebuilding its scene.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public interface NavigationService {
    void setMainPane(Pane pane);

    void setMainContent(Node content);

    void setMainContentAdjustment(Consumer<Node> consumer);

    void bringWindowToFront();

    /**
     * @param node Seite, die zuletzt aufgerufen wurde
     */
    void refresh(Node node);
}
