/*
 * An autostart service that, when memory logging is enabled in the configuration, logs memory
 * usage on a single background thread. The first run starts immediately and each later run starts
 * 5 s after the previous one finishes. stop() only requests a shutdown, while
 * stopExecutorServiceAndAwaitTermination() also waits up to 15 s. scheduleLogging() replaces any
 * earlier executor, so at most one logger runs at a time.
 */
package de.garvatia.dranovia.clientmodul.core.logging;

import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;
import de.garvatia.dranovia.clientmodul.core.util.MemoryUtils;
import de.garvatia.dranovia.clientmodul.util.be.config.LogTool;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LogMemoryUsageService implements AutostartService {

    private static final Logger LOG = LoggerFactory.getLogger(LogMemoryUsageService.class);

    private ScheduledExecutorService scheduledExecutorService;

    @Inject
    private CoreConfigurationService config;

    /**
     * When the flag is off nothing is scheduled, and stop() then does nothing because the executor
     * field stays null.
     */
    public void start() {

        LOG.debug("Memory-Usage-Logger is starting");

        if(config.isLogMemory()) {
            scheduleLogging();
        }
    }

    @Override
    public void stop() {
        LOG.debug("Memory-Usage-Logger is stopping");

        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
    }

    private synchronized void scheduleLogging() {

        // On a restart the old executor is shut down and awaited before it is replaced, so two
        // logging threads never overlap.
        if (scheduledExecutorService != null) {
            stopExecutorServiceAndAwaitTermination();
            LOG.debug("Starting new scheduled executor service");
        }

        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // A fixed delay means a slow run pushes the next one back instead of piling runs up.
        scheduledExecutorService.scheduleWithFixedDelay(this::logUsedMemory, 0, 5, TimeUnit.SECONDS);

        LOG.debug("Started Memory-Usage-Logger with 5s delay");
    }

    private void logUsedMemory() {
        LogTool.logMemoryUsage("Derzeit belegter Arbeitsspeicher: {}mb", MemoryUtils.readMemoryUsage());
    }

    void stopExecutorServiceAndAwaitTermination() {
        if (scheduledExecutorService != null) {
            // Reuses stop() for the shutdown call. The boolean that awaitTermination returns is
            // ignored, so a task still running after 15 s is simply left to finish.
            stop();
            try {
                scheduledExecutorService.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                LOG.warn("Cannot shutdown executor service", e);
                // Restores the interrupt flag so that callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
