/*
 * Spring Data JPA repository for email notifications: it pages through unsent notifications still
 * eligible for retry, counts audit-table rows for an address, and fetches exhausted unsent ones in
 * bounded batches.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.notification.IEmailNotification;
import com.dravanix.server.notification.EmailNotification;

import jakarta.persistence.QueryHint;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

public interface IEmailNotificationRepository extends JpaRepository<EmailNotification, Long> {

  /**
   * Fetch the next batch of retryable email-notifications from the database.
   */
  @Query("""
      select e from EmailNotification e
      where e.retries < :maxRetries and e.sentTimestamp = -1
      order by e.createdTimestamp asc, e.id asc""")
  @EntityGraph(attributePaths = { "header", "notYetSentAddresses", "bccAddresses" })
  List<IEmailNotification> findAllForRetry(int maxRetries, Pageable pageable);

  /**
   * Native query on the audit table counting REVTYPE 2 rows for the address since the timestamp;
   * the inner LIMIT caps the result, e.g. 12 matches with limit 5 counts 5.
   */
  @NativeQuery("SELECT COUNT(*) AS cnt FROM (SELECT 1 FROM EMAILNOTIFICATION_AUD WHERE TOADDRESS = :toAddress AND REVTYPE = 2 AND CREATEDTIMESTAMP >= :sentOrDismissedSinceTimestampInMillis ORDER BY CREATEDTIMESTAMP DESC LIMIT :maxNotificationsToConsider) x")
  int countEmailsSentOrDismissedToAddressSince(String toAddress, long sentOrDismissedSinceTimestampInMillis, long maxNotificationsToConsider);

  /**
   * Bypasses the second-level cache on read and store; selects unsent notifications that used up
   * their retries and are older than the cutoff, at most Limit rows.
   */
  @QueryHints({ @QueryHint(name = "jakarta.persistence.cache.storeMode", value = "BYPASS"),
      @QueryHint(name = "jakarta.persistence.cache.retrieveMode", value = "BYPASS") })
  @Query("""
      select e from EmailNotification e
      where e.retries >= :maxRetries and e.sentTimestamp = -1 and e.createdTimestamp < :createdBefore""")
  List<EmailNotification> findUndeliverableCreatedBefore(int maxRetries, long createdBefore, Limit limit);
}
