/*
 * Counts a James metric in an AtomicLong. Increment and decrement step by one through add and
 * remove, and each step logs the value returned by that same atomic update, so every log line
 * shows the count right after its own change.
 */
package de.garvatia.dranovia.clientmodul.proxy.metric;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.james.metrics.api.Metric;

/**
 * Counter kept in memory. Every change writes a debug log line with the new value.
 */
public class DefaultMetric implements Metric {
    private final String name;
    private final AtomicLong count = new AtomicLong();

    public DefaultMetric(String name) {
        this.name = name;
    }

    @Override
    public void increment() {
        add(1);
    }

    @Override
    public void decrement() {
        remove(1);
    }

    @Override
    public void add(int value) {
        log(count.addAndGet(value));
    }

    @Override
    public void remove(int value) {
        // Negating the argument lets remove share add's update; removing 3 from a count of 5 logs
        // 2.
        log(count.addAndGet(-value));
    }

    @Override
    public long getCount() {
        return count.get();
    }

    private void log(long value) {
        DefaultMetricFactory.LOGGER.debug("Metric {}: {}", name, value);
    }
}
