/*
 * Hands the metrics the S3 SDK collects for each API call to Micrometer: the call's duration by
 * operation and outcome, the retries it needed, and how long each attempt waited for a pooled
 * HTTP connection, which shows when the client's concurrency limit is too small. One instance can
 * serve several clients; it keeps no state besides the registry.
 */
package com.dravanix.storage.domain.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import software.amazon.awssdk.core.metrics.CoreMetric;
import software.amazon.awssdk.http.HttpMetric;
import software.amazon.awssdk.metrics.MetricCollection;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.metrics.SdkMetric;

@Log4j2
@RequiredArgsConstructor
public class S3MetricPublisher implements MetricPublisher {

    static final String API_CALL = "dravanix.storage.s3.api.call";
    static final String API_CALL_RETRIES = "dravanix.storage.s3.api.call.retries";
    static final String CONNECTION_ACQUIRE = "dravanix.storage.s3.http.connection.acquire";

    private static final String OPERATION = "operation";
    private static final String OUTCOME = "outcome";
    private static final String API_CALL_ATTEMPT = "ApiCallAttempt";
    private static final String HTTP_CLIENT = "HttpClient";

    private final MeterRegistry meterRegistry;

    /**
     * Called by the SDK once per API call with the call's collection; its attempts are children
     * of it and their HTTP client metrics children of those. A failure here is only logged, so
     * metrics never break a storage request.
     */
    @Override
    public void publish(MetricCollection metricCollection) {
        try {
            String operation = first(metricCollection, CoreMetric.OPERATION_NAME, "unknown");
            boolean successful = first(metricCollection, CoreMetric.API_CALL_SUCCESSFUL, Boolean.FALSE);
            Duration duration = first(metricCollection, CoreMetric.API_CALL_DURATION, null);
            if (duration != null) {
                Timer.builder(API_CALL)
                        .description("Duration of S3 API calls, including retries")
                        .tag(OPERATION, operation)
                        .tag(OUTCOME, successful ? "success" : "failure")
                        .register(meterRegistry)
                        .record(duration);
            }
            int retries = first(metricCollection, CoreMetric.RETRY_COUNT, 0);
            if (retries > 0) {
                Counter.builder(API_CALL_RETRIES)
                        .description("Retries of S3 API calls")
                        .tag(OPERATION, operation)
                        .register(meterRegistry)
                        .increment(retries);
            }
            metricCollection.childrenWithName(API_CALL_ATTEMPT)
                    .flatMap(attempt -> attempt.childrenWithName(HTTP_CLIENT))
                    .flatMap(httpClient -> httpClient.metricValues(HttpMetric.CONCURRENCY_ACQUIRE_DURATION).stream())
                    .forEach(acquire -> Timer.builder(CONNECTION_ACQUIRE)
                            .description("Time S3 requests waited for an HTTP connection")
                            .register(meterRegistry)
                            .record(acquire));
        } catch (RuntimeException e) {
            log.debug("Could not record S3 metrics", e);
        }
    }

    @Override
    public void close() {
        // the meters belong to the registry, which outlives the SDK clients
    }

    private static <T> T first(MetricCollection metricCollection, SdkMetric<T> metric, T fallback) {
        List<T> values = metricCollection.metricValues(metric);
        return values.isEmpty() || values.getFirst() == null ? fallback : values.getFirst();
    }
}
