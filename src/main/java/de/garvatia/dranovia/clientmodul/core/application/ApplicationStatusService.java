/*
 * Declares restarting and closing the running application; only restart also declares IOException.
 */
package de.garvatia.dranovia.clientmodul.core.application;

import java.io.IOException;
import java.net.URISyntaxException;

public interface ApplicationStatusService {
    void restartApplication() throws IOException, URISyntaxException, InterruptedException;

    void closeApplication() throws URISyntaxException, InterruptedException;
}
