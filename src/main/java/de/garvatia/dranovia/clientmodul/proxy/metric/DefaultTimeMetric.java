/*
 * Times one named operation from construction onward. stopAndPublish reads the stopwatch in whole
 * milliseconds, logs the value at debug level through DefaultMetricFactory's shared logger and
 * returns it as a Duration. record only logs a duration measured elsewhere.
 */
package de.garvatia.dranovia.clientmodul.proxy.metric;

import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.james.metrics.api.TimeMetric;

public class DefaultTimeMetric implements TimeMetric {
    private final String name;
    private final Stopwatch stopwatch;

    static class DefaultExecutionResult implements TimeMetric.ExecutionResult {
        private final Duration elasped;

        DefaultExecutionResult(Duration elasped) {
            this.elasped = elasped;
        }

        @Override
        public Duration elasped() {
            return elasped;
        }

        @Override
        public ExecutionResult logWhenExceedP99(Duration thresholdInNanoSeconds) {
            return this;
        }
    }

    public DefaultTimeMetric(String name) {
        this.name = name;
        // The stopwatch starts here and stopAndPublish never stops it, so a second call reports
        // the longer total since construction.
        this.stopwatch = Stopwatch.createStarted();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ExecutionResult stopAndPublish() {
        // Truncates to whole milliseconds; for example, 1.9 ms elapsed is logged and returned as 1
        // ms.
        long elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        DefaultMetricFactory.LOGGER.debug("Time spent in {}: {} ms.", name, elapsed);
        return new DefaultExecutionResult(Duration.ofMillis(elapsed) );
    }

    public void record(Duration duration) {
        // Leaves the stopwatch untouched and returns nothing.
        DefaultMetricFactory.LOGGER.debug("Time spent in {}: {} ms." , name, duration.toMillis());
    }
}
