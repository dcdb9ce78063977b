/*
 * Deletes email notification records that reached the configured retry count and were created
 * before a cutoff, working in small batches. doExecute reads the retry count and the cutoff once.
 * It then calls deleteNextBatch until a batch comes back smaller than
 * NOTIFICATIONS_PER_TRANSACTION. Each batch finds and deletes its records in a transaction of its
 * own. The cutoff comes from getCurrentDate minus a configured retention value.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.persistence.misc.IEmailNotificationRepository;
import com.dravanix.util.DateTimeUtil;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

/**
 * Deletes email notification records that are considered undeliverable. A record is deleted if:
 * <ul>
 *     <li>it is undeliverable: it has received at least the configured max. amount of retries
 *     (<code>dravanix.email.reliable.maxRetries</code>)</li>
 *     <li>and it was created before the current date minus the configured retention (<code>dravanix.email.failed.notification.cleanup.retention.days</code>)</li>
 * </ul>
 * Deletion runs in several isolated, paginated transactions and removes at most {@link #NOTIFICATIONS_PER_TRANSACTION} records per transaction.
 */
@Log4j2
@Component
@DisallowConcurrentExecution
public class FailedEmailNotificationCleanupCronBean extends AbstractExecuteCronBean {

	/**
	 * Batch size for one find-and-delete transaction. It is also the stop signal: the loop in
	 * doExecute only goes on after a batch of exactly this size.
	 */
	final static int NOTIFICATIONS_PER_TRANSACTION = 20;

	private IEmailNotificationRepository emailNotificationRepository;
	private LoadConfigService loadConfigService;

	public FailedEmailNotificationCleanupCronBean() {
		super(120);
	}

	@Override
	public boolean isEnabled() {
		return loadConfigService.loadValueBooleanPrimitive("dravanix.email.failed.notification.cleanup.enabled");
	}

	@Override
	public void doExecute() {
		final int maxRetries = getMaxRetries();
		// Both values are read once per run, so every batch in this run uses the same retry count
		// and cutoff.
		final long decisiveTimestamp = getDecisiveTimestamp();
		final String decisiveDateTime = DateTimeUtil.getDateTime(decisiveTimestamp);
		int deletedNotifications = 0;

		int deletedInLast;
		// At least one batch always runs. With 45 matching records the batches delete 20, 20 and
		// 5, and the loop ends. With exactly 40, a third, empty batch is needed to see that
		// nothing is left.
		do {
			deletedInLast = deleteNextBatch(maxRetries, decisiveTimestamp);
			deletedNotifications += deletedInLast;
		} while (deletedInLast == NOTIFICATIONS_PER_TRANSACTION);

		log.debug("Decisive timestamp (cutoff) is {} ({}) (maxRetries: {}, deleted #{} entries)", decisiveTimestamp, decisiveDateTime, maxRetries,
				deletedNotifications);

		if (deletedNotifications > 0) {
			log.info("Deleted #{} failed email notifications created before {} ({}) (maxRetries: {})", deletedNotifications, decisiveTimestamp,
					decisiveDateTime, maxRetries);
		}
	}

	private int deleteNextBatch(final int maxRetries, final long decisiveTimestamp) {
		// The lambda cannot assign a local variable, so the batch size is passed out through this
		// holder.
		final AtomicInteger deletedCount = new AtomicInteger();
		// REQUIRES_NEW gives each batch its own transaction and suspends any surrounding one.
		// Batches already deleted therefore stay committed if a later batch fails.
		executeInTransaction(() -> {
			final List batch = emailNotificationRepository.findUndeliverableCreatedBefore(maxRetries, decisiveTimestamp, Limit.of(NOTIFICATIONS_PER_TRANSACTION));
			emailNotificationRepository.deleteAll(batch);
			deletedCount.set(batch.size());
		}, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		return deletedCount.get();
	}

	/**
	 * Being protected, this can be overridden to supply another current instant, which
	 * getDecisiveTimestamp then uses as its base.
	 */
	protected Instant getCurrentDate() {
		return Instant.now();
	}

	private int getMaxRetries() {
		return loadConfigService.loadValueIntPrimitive("dravanix.email.reliable.maxRetries");
	}

	private long getDecisiveTimestamp() {
		final long retentionDays = loadConfigService.loadValueLongPrimitive("dravanix.email.failed.notification.cleanup.retention.days");
		return getCurrentDate().minus(Duration.ofDays(retentionDays)).toEpochMilli();
	}

	@Autowired
	@Lazy
	public void setEmailNotificationRepository(IEmailNotificationRepository emailNotificationRepository) {
		this.emailNotificationRepository = emailNotificationRepository;
	}

	@Autowired
	public void setLoadConfigService(LoadConfigService loadConfigService) {
		this.loadConfigService = loadConfigService;
	}

}
