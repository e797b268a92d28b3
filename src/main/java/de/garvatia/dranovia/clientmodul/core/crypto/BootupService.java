/*
 * Logs one info line when the CDI application scope has been initialized, by observing the
 * @Initialized(ApplicationScoped.class) event; it holds no state.
 */
package de.garvatia.dranovia.clientmodul.core.crypto;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class BootupService {

	private static final Logger LOG = LoggerFactory.getLogger(BootupService.class);

	protected void init(@Observes @Initialized(ApplicationScoped.class) Object object) {
		LOG.info("BootupService was initialized");
	}
}
