package de.garvatia.dranovia.clientmodul.proxy;

/**
 * Start class for the class path ("java -cp lib/* ...", as the restart uses it). The JavaFX
 * launcher refuses to start a main class that extends Application from the class path, so this
 * class hands on to MainApp.
 */
public class Main {

    public static void main(String[] args) {
        MainApp.main(args);
    }
}
