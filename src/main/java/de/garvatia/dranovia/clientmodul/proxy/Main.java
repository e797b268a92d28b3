package de.garvatia.dranovia.clientmodul.proxy;

import java.awt.GraphicsEnvironment;

/**
 * Start class for the class path ("java -cp lib/* ...", as the restart uses it). The JavaFX
 * launcher refuses to start a main class that extends Application from the class path, so this
 * class hands on to MainApp; where no display can be had, it starts the program as CliMain does,
 * so a restart of the headless start comes back headless.
 */
public class Main {

    public static void main(String[] args) {
        if (GraphicsEnvironment.isHeadless()) {
            CliMain.main(args);
        } else {
            MainApp.main(args);
        }
    }
}
