/*
 * Counts the recipients a sender was told could not be notified (deactivated recipients).
 */
package com.dravanix.server.manager.delivery;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

/**
 * Only one counter is made, in the constructor. Micrometer returns the already registered counter
 * when one with the same name and no tags exists.
 */
@Component
public class RecipientNotNotifiedMetrics {

	/**
	 * Package-visible, so code in this package can look the counter up in a registry by this name.
	 */
	static final String RECIPIENTS_NOT_NOTIFIED = "dravanix.delivery.recipients.not.notified.reported";

	private final Counter reported;

	public RecipientNotNotifiedMetrics(MeterRegistry meterRegistry) {
		reported = Counter.builder(RECIPIENTS_NOT_NOTIFIED)
				.description("Recipients not notified of a delivery, reported to its sender")
				.register(meterRegistry);
	}

	/**
	 * Adds count to the running total; a count of 0 leaves the total unchanged.
	 */
	public void recordDeactivatedRecipientsReported(int count) {
		reported.increment(count);
	}
}
