/*
 * Supplies James metric objects backed by logging. generate returns a DefaultMetric for the name,
 * and timer starts a DefaultTimeMetric. The two decorate methods tie one timer to each
 * subscription of a publisher. DefaultTimeMetric logs through the public LOGGER declared here.
 */
package de.garvatia.dranovia.clientmodul.proxy.metric;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.Duration;

import org.apache.james.metrics.api.Metric;
import org.apache.james.metrics.api.MetricFactory;
import org.apache.james.metrics.api.TimeMetric;
import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

@ApplicationScoped
public class DefaultMetricFactory implements MetricFactory {
    public static final Logger LOGGER = LoggerFactory.getLogger(DefaultMetricFactory.class);

    @Override
    public Metric generate(String name) {
        return new DefaultMetric(name);
    }

    @Override
    public TimeMetric timer(String name) {
        return new DefaultTimeMetric(name);
    }

    @Override
    public <T> Publisher<T> decoratePublisherWithTimerMetric(String name, Publisher<T> publisher) {
        // Flux.using creates the timer when a subscriber subscribes, not when the publisher is
        // decorated, so each subscription is timed on its own. The cleanup stops and publishes
        // that timer on completion, error or cancellation.
        return Flux.using(
                () -> timer(name),
                any -> publisher,
                TimeMetric::stopAndPublish
        );
    }

    @Override
    public <T> Publisher<T> decoratePublisherWithTimerMetricLogP99(String name, Publisher<T> publisher) {
        // Same as above, then asks the result to log above the p99 threshold; the
        // DefaultExecutionResult returned by DefaultTimeMetric ignores that request.
        return Flux.using(
                () -> timer(name),
                any -> publisher,
                timer -> timer.stopAndPublish()
                        .logWhenExceedP99(Duration.ofMillis(100)));
    }
}
