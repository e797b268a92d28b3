/*
 * Start and stop contract whose priority defaults to the application level unless an
 * implementation overrides it.
 */
package de.garvatia.dranovia.clientmodul.core.util;

public interface AutostartService {
    void start();

    void stop();

    default int getPriority() {
        return AutostartServicePriority.PRIO_APP;
    }

}
