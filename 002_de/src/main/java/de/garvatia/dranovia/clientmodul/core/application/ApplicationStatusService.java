/*
 * Contract for restarting or closing the running application; only restarting declares
 * IOException.
 */
package de.garvatia.dranovia.clientmodul.core.application;

import java.io.IOException;

public interface ApplicationStatusService {
    void restartApplication() throws IOException;

    void closeApplication();

}
