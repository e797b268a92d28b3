package de.garvatia.dranovia.clientmodul.core.time;

import org.apache.logging.log4j.core.util.Clock;
import org.apache.logging.log4j.core.util.SystemClock;

/**
 * Customized log4j clock that returns the system time adjusted by the offset to the time on the NTP server so
 * that the timestamp of log messages can be calibrated.
 */
public class NtpLoggingClock implements Clock {

    /**
     * Static, so setOffset reaches every instance without a reference. Volatile, so logging
     * threads see a new value. An offset of -200 stamps logs 200 ms earlier.
     */
    private static volatile long offset = 0;
    private Clock delegate = new SystemClock();

    @Override
    public long currentTimeMillis() {
        return delegate.currentTimeMillis() + offset;
    }

    public static void setOffset(final long offset) {
        NtpLoggingClock.offset = offset;
    }
}
