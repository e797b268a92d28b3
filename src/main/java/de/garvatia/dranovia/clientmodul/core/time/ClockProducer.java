package de.garvatia.dranovia.clientmodul.core.time;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.Produces;

import java.time.Clock;
import java.time.Duration;
import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces a request-scoped {@link Clock} which is adjusted by the {@link TimeOffsetEvent}s.
 */
@ApplicationScoped
public class ClockProducer {

    private static final Logger LOG = LoggerFactory.getLogger(ClockProducer.class);

    private volatile Clock clock = Clock.systemDefaultZone();

    /**
     * Each event carries the full offset, so it replaces the previous one rather than adding to
     * it. For example, 1500 makes the clock run 1.5 s ahead of the system clock. The log clock and
     * the Clock are updated under the same lock.
     */
    void onTimeOffsetEvent(@Observes TimeOffsetEvent timeOffsetEvent) {
        synchronized (this) {
            NtpLoggingClock.setOffset(timeOffsetEvent.getOffsetMillis());
            clock = Clock.offset(Clock.systemDefaultZone(),
                    Duration.ofMillis(timeOffsetEvent.getOffsetMillis()));
        }
        LOG.info("Adjusted clock by {} ms; now: {}", timeOffsetEvent.getOffsetMillis(),
                OffsetDateTime.now(clock));
    }

    @Produces
    @RequestScoped
    public Clock produceClock() {
        // the clock can be re-assigned to while a request is being processed; for consistency,
        // let's keep the same clock instance throughout each request
        return clock;
    }

    /**
     * Unlike the request-scoped clock, this returns the clock current at the time of the call.
     */
    public Clock getClock() {
        return clock;
    }
}
