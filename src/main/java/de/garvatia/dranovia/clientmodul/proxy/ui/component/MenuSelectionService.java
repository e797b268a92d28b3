/*
 * Keeps the last selected view node in one static field, which MenuController reads to restore its
 * menu highlight.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.component;

import javafx.scene.Node;

public class MenuSelectionService {

    private static Node selectedController;

    public static Node getSelectedController(){
        return selectedController;
    }

    public static void setSelectedController(Node selectedController){
        MenuSelectionService.selectedController = selectedController;
    }
}
