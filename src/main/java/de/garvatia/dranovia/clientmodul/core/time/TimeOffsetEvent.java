package de.garvatia.dranovia.clientmodul.core.time;

/**
 * Event that is sent by a producer to inform its consumers about a new time offset that should be applied
 * to them.
 */
public class TimeOffsetEvent {

    /**
     * Milliseconds to add to the system time. A positive value means the NTP server is ahead.
     */
    private final long offsetMillis;

    public TimeOffsetEvent(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    public long getOffsetMillis() {
        return offsetMillis;
    }
}
