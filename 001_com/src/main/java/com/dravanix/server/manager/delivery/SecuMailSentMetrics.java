/*
 * Keeps one micrometer counter per security level, all under the same metric name and told apart
 * by a tag holding the bare level number. recordSent finds the counter by the level's numeric code
 * and increments it right away or after commit.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.secumails.domain.delivery.application.dto.SecurityLevel;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Counts sent SecuMails by security level. Inside an active transaction the count is taken only
 * after the transaction commits.
 */
@Component
public class SecuMailSentMetrics {

	static final String SECUMAIL_SENT = "dravanix.secumail.sent";
	static final String SECURITY_LEVEL = "security_level";

	private static final String DESCRIPTION = "SecuMails sent, by security level";
	private static final String LEVEL_STRING_PREFIX = "LEVEL_";

	/**
	 * Written only in the constructor; afterwards it is only read.
	 */
	private final Map<Integer, Counter> sentBySecurityLevelCode = new HashMap<>();

	public SecuMailSentMetrics(MeterRegistry meterRegistry) {
		for (SecurityLevel securityLevel : SecurityLevel.values()) {
			sentBySecurityLevelCode.put(securityLevel.getCode(), Counter.builder(SECUMAIL_SENT)
					.tag(SECURITY_LEVEL, levelNumber(securityLevel))
					.description(DESCRIPTION)
					.register(meterRegistry));
		}
	}

	public void recordSent(int securityLevelCode) {
		Counter counter = sentBySecurityLevelCode.get(securityLevelCode);
		// Codes that no SecurityLevel defines are ignored and counted nowhere.
		if (counter == null) {
			return;
		}
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			// The increment is registered to run after commit, so a transaction that rolls back
			// never counts the mail.
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
				@Override
				public void afterCommit() {
					counter.increment();
				}
			});
		} else {
			counter.increment();
		}
	}

	/** "LEVEL_10" becomes "10". */
	static String levelNumber(SecurityLevel securityLevel) {
		// A level string without the prefix is returned unchanged.
		return StringUtils.removeStart(securityLevel.getLevelString(), LEVEL_STRING_PREFIX);
	}

}
