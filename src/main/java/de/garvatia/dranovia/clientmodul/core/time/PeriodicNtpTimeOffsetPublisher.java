/*
 * Periodically asks the NTP service on the host of the standard konnektor URI for the local clock
 * offset and fires a TimeOffsetEvent whenever that offset differs from the last published one. A
 * single-thread scheduled executor runs determineTimeOffset immediately, then waits the configured
 * delay after each run. A config change of the update delay property shuts down the executor and
 * replaces it. Each run completes ntpSyncFuture with the offset or the failure and then swaps in a
 * new future. A caller that fetches the future between runs therefore observes the result of the
 * next run.
 */
package de.garvatia.dranovia.clientmodul.core.time;

import de.garvatia.dranovia.clientmodul.core.config.ConfigChangeEvent;
import de.garvatia.dranovia.clientmodul.core.config.CoreConfigurationService;
import de.garvatia.dranovia.clientmodul.core.util.AutostartService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts synchronization with NTP server periodically with the update delay which can be specified using
 * {@link CoreConfigurationService}. When the configured update delay changes, the synchronization
 * will be restarted.
 */
@ApplicationScoped
public class PeriodicNtpTimeOffsetPublisher implements AutostartService {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicNtpTimeOffsetPublisher.class);

    @Inject
    private CoreConfigurationService configurationService;

    @Inject
    private Event<TimeOffsetEvent> timeOffsetEvent;

    /**
     * The standard NTP port. setNtpPort can replace it.
     */
    private int ntpPort = 123;
    private final NTPUDPClient ntpClient = new NTPUDPClient();
    /**
     * Starts at 0, so a first measured offset of exactly 0 ms fires no event.
     */
    private long lastOffsetMillis;
    private ScheduledExecutorService scheduledExecutorService;
    private CompletableFuture<Long> ntpSyncFuture = new CompletableFuture<>();

    public void start() {
        LOG.debug("PeriodicNtpTimeOffsetPublisher is starting");
        scheduleTimeSynchronization();
    }

    @Override
    public void stop() {
        LOG.debug("Stopping executor service");
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Only the update delay key causes a reschedule. Other settings, such as the konnektor URI or
     * timeout, are read again on every run anyway.
     */
    void onConfigPropertyChangedEvent(@Observes ConfigChangeEvent configPropertyChangedEvent) {
        if (configPropertyChangedEvent.containsProperty("clientmodul.core.general.konnektor.ntp.updateDelay")) {
            scheduleTimeSynchronization();
        }
    }

    /**
     * Synchronized so that start and config events cannot build two executors at once. The old
     * executor is shut down and awaited before its replacement starts.
     */
    private synchronized void scheduleTimeSynchronization() {
        if (scheduledExecutorService != null) {
            // stop and await termination
            stopExecutorServiceAndAwaitTermination();
            LOG.debug("Starting new scheduled executor service");
        }
        // create executor service and start time determine function
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        Duration ntpUpdateDelay = configurationService.getNtpUpdateDelay();
        // getSeconds drops any fraction of a second, so a delay below one second becomes 0, which
        // scheduleWithFixedDelay rejects with IllegalArgumentException.
        scheduledExecutorService.scheduleWithFixedDelay(this::determineTimeOffset, 0, ntpUpdateDelay.getSeconds(),
                TimeUnit.SECONDS);
        LOG.debug("Started time synchronization with update delay {}", ntpUpdateDelay);
    }

    void determineTimeOffset() {
        URI konnektorUri = configurationService.getStandardKonnektorUri();
        // Returns before the try block, so the current future is neither completed nor replaced on
        // this run.
        if (konnektorUri == null) {
            LOG.debug("Skipping because KonnektorUri is null");
            return;
        }
        // Set on every run so that a changed connection timeout takes effect without rescheduling.
        ntpClient.setDefaultTimeout((int) configurationService.getKonnektorConnectionTimeout()
                .toMillis());
        ntpClient.setVersion(4);
        try {
            InetAddress host = InetAddress.getByName(konnektorUri.getHost());
            TimeInfo timeInfo = ntpClient.getTime(host, ntpPort);
            // Fills in the offset from the packet timestamps; the offset stays null when it cannot
            // be computed.
            timeInfo.computeDetails();
            // In this case the current future is failed before the finally block replaces it.
            if (timeInfo.getOffset() == null) {
                LOG.warn("Could not compute time offset. Comments: {}", timeInfo.getComments());
                ntpSyncFuture.completeExceptionally(new IllegalStateException("Could not compute time offset"));
            } else {
                long newOffset = timeInfo.getOffset();
                // Example: lastOffsetMillis 0 and a new offset of 120 fire an event with 120 and
                // store 120. A following run that also measures 120 only logs, but its future is
                // still completed.
                if (newOffset != lastOffsetMillis) {
                    lastOffsetMillis = newOffset;
                    LOG.debug("Publishing new time offset: {} ms", lastOffsetMillis);
                    timeOffsetEvent.fire(new TimeOffsetEvent(lastOffsetMillis));
                } else {
                    LOG.debug("Time offset is still: {} ms", lastOffsetMillis);
                }
                ntpSyncFuture.complete(newOffset);

            }
        } catch (Exception e) {
            LOG.warn("Cannot synchronize time", e);
            ntpSyncFuture.completeExceptionally(e);
        } finally {
            // Runs after success and failure alike, so every run gets a fresh future. The client
            // is also closed each time, so the next getTime call opens it again.
            ntpSyncFuture = new CompletableFuture<>();
            ntpClient.close();
        }
    }

    void setNtpPort(int ntpPort) {
        this.ntpPort = ntpPort;
    }

    CompletableFuture<Long> getNtpSyncFuture() {
        return ntpSyncFuture;
    }

    /**
     * stop lets a running task finish. If it still runs after 15 seconds, the method returns
     * anyway. On interrupt, the thread's interrupt flag is restored.
     */
    void stopExecutorServiceAndAwaitTermination() {
        if (scheduledExecutorService != null) {
            stop();
            try {
                scheduledExecutorService.awaitTermination(15, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOG.warn("Cannot shutdown executor service", ex);
                Thread.currentThread().interrupt();
            }
        }
    }
}
