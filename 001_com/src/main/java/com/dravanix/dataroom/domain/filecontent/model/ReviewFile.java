/*
 * Decides whether a stored file is accepted, blocked or left for a later try by passing it through
 * every activated malware scanner provider in turn. reviewFile loads the node with its segment and
 * opens one scanner per provider. Each scanner goes through checkFile, which repeats an attempt
 * once after an error result. attemptFileReview either falls back to a hash lookup for an
 * oversized file or streams each storage part to the scanner. The first result other than success,
 * size skip or limited hash check ends the review; every attempt also updates a counter and a
 * duration timer in the global Micrometer registry.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.ENCRYPTED_FILE_NOT_ALLOWED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.ERROR_DURING_REVIEW_FILE_WILL_BE_ACCEPTED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.MIME_TYPE_NOT_ALLOWED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.NOT_YET_REVIEWED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.PROVIDERS_ARE_NOT_ACTIVATED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.REVIEW_LIMITED_HASH_CHECK;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.REVIEW_SUCCESSFUL;
import static com.dravanix.dataroom.domain.filecontent.model.ReviewFileResult.VIRUS_DETECTED;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.model.IFileNode;
import com.dravanix.notification.domain.notification.application.NotifyAboutFileReviewFailedService;
import com.dravanix.secumails.domain.delivery.application.ReviewNotificationService;
import com.dravanix.server.manager.review.MalwareScanError;
import com.dravanix.server.manager.review.MalwareScanResult;
import com.dravanix.server.manager.review.MalwareScanner;
import com.dravanix.server.manager.review.MalwareScannerProvider;
import com.dravanix.server.manager.review.OversizedFileHashLookup;
import com.dravanix.server.manager.review.client.AntivirusScanException;
import com.dravanix.server.manager.share.StorageInputStreamIterator;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.storage.StorageInputStream;
import com.dravanix.util.FileUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Log4j2
public class ReviewFile {
  private static final String FILE_SCAN_COUNTER_METRIC = "dravanix.review.file.scan";
  private static final String FILE_SCAN_DURATION_TIMER_METRIC = "dravanix.review.file.scan.duration";
  /**
   * Results that end the scan of a file at once, before any further storage parts are read.
   */
  private static final Set<ReviewFileResult> TERMINAL_BLOCKING_RESULTS =
      EnumSet.of(VIRUS_DETECTED, MIME_TYPE_NOT_ALLOWED, ENCRYPTED_FILE_NOT_ALLOWED);
  /**
   * Results that indicate a transient infrastructure failure rather than a determinate verdict.
   * A file scan yielding one of these is retried once before its result counts.
   */
  private static final Set<ReviewFileResult> RETRYABLE_SCAN_RESULTS = EnumSet
      .of(ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED, ERROR_DURING_REVIEW_FILE_WILL_BE_ACCEPTED);

  private final List<MalwareScannerProvider> malwareScannerProviders;
  private final LoadConfigService loadConfigService;
  private final IStorageManager storageManager;
  private final FileNodes fileNodes;
  private final NotifyAboutFileReviewFailedService notifyAboutFileReviewFailedService;
  private final ReviewNotificationService reviewNotificationService;
  private final OversizedFileHashLookup oversizedFileHashLookup;
  /**
   * Initialised here, so the Lombok constructor leaves it out and it is never injected.
   */
  private final MeterRegistry meterRegistry = Metrics.globalRegistry;

  /**
   * Precedence follows provider order. If provider A gives REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED,
   * B gives REVIEW_LIMITED_HASH_CHECK and C gives VIRUS_DETECTED, the answer is VIRUS_DETECTED and
   * both flags are dropped. If C succeeds, the size skip wins over the limited check.
   */
  public ReviewFileResult reviewFile(FileId fileId) {
    List<MalwareScannerProvider> activatedProviders = getActivatedProviders();

    if (activatedProviders.isEmpty()) {
      return PROVIDERS_ARE_NOT_ACTIVATED;
    }

    Optional<FileNode> fileNodeWithSegment =
        fileNodes.retrieveFileNodeWithSegmentForReview(fileId);

    // A node that cannot be loaded is reported as a deletion error without any scanner being
    // opened.
    if (fileNodeWithSegment.isEmpty()) {
      return ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED;
    }

    FileNode fileNode = fileNodeWithSegment.get();
    boolean metMaxFileSize = false;
    boolean limitedHashCheck = false;
    for (MalwareScannerProvider provider : activatedProviders) {
      ReviewFileResult result;
      // The scanner is closed after each provider, even when checkFile throws. Failures from
      // provide, scanning or close all become the deletion error here, whatever the
      // block-on-exception setting says.
      try (MalwareScanner malwareScanner = provider.provide()) {
        result = this.checkFile(malwareScanner, fileNode);
      } catch (Exception e) {
        log.warn("Can not review file [{}]", fileId, e);
        result = ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED;
      }

      if (result == REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED) {
        // File review was skipped because of file size limit for one or more providers.
        metMaxFileSize = true;
      } else if (result == REVIEW_LIMITED_HASH_CHECK) {
        // This provider could not fully scan the file - only the hash could be checked.
        limitedHashCheck = true;
      } else if (result != REVIEW_SUCCESSFUL) {
        log.info("Reviewing of file [{}] failed with code: {}", fileId, result);
        return result;
      }
    }

    if (metMaxFileSize) {
      // File review was skipped because of file size limit and reviewing of other providers was successful
      return REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
    }
    if (limitedHashCheck) {
      // Only a hash check was possible for some providers and reviewing of the others was successful
      return REVIEW_LIMITED_HASH_CHECK;
    }

    return REVIEW_SUCCESSFUL;
  }

  /**
   * Scans the file, retrying once if the scan did not complete because of a transient
   * infrastructure failure. If the retry also fails, it proceeds using its result.
   */
  private ReviewFileResult checkFile(MalwareScanner malwareScanner, IFileNode fileNode) {
    // The retry reuses the same open scanner. NOT_YET_REVIEWED is not in the retryable set, so a
    // deferred result is returned without a second attempt.
    ReviewFileResult result = attemptFileReview(malwareScanner, fileNode);
    if (RETRYABLE_SCAN_RESULTS.contains(result)) {
      log.warn("Retrying scan of file [{}] using {} provider after a transient failure.", fileNode.getUuid(),
          malwareScanner.getProviderName());
      result = attemptFileReview(malwareScanner, fileNode);
    }
    return result;
  }

  private ReviewFileResult attemptFileReview(MalwareScanner malwareScanner,
      IFileNode fileNode) {
    String fileUuid = fileNode.getUuid();
    // The limit is compared with the length recorded on the node, not with the bytes actually
    // streamed.
    if (!this.isFileSizeInRange(fileNode, malwareScanner.getMaxFileSizeInBytes())) {
      // File exceeds the provider's size limit - elaborate review is skipped and only a hash
      // lookup is attempted.
      ReviewFileResult result = lookUpOversizedFileByHash(malwareScanner, fileNode);
      recordFileScan(malwareScanner, result);
      return result;
    }

    // The iterator is seeded with this one node but may yield several streams, and each is scanned
    // on its own.
    StorageInputStreamIterator storageInputStreamIterator = getFileContentAsStream(fileNode);
    // If the iterator yields no stream at all, the file counts as successfully reviewed.
    ReviewFileResult result = REVIEW_SUCCESSFUL;
    while (storageInputStreamIterator.hasNext()) {
      try (StorageInputStream storageInputStream = storageInputStreamIterator.next()) {
        Timer.Sample scanTimerSample = Timer.start(meterRegistry);
        try {
          // Only REVIEW_SUCCESSFUL or REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED let the loop go on.
          // Each part overwrites result, so the value returned after the loop is the one from the
          // last part.
          result = doFileReview(malwareScanner, storageInputStream, storageInputStream.getResource().contentLength(), fileUuid);
        } finally {
          // Stopping in finally records the duration even when the scan throws.
          scanTimerSample.stop(this.fileScanDurationTimer(malwareScanner));
        }
        if (TERMINAL_BLOCKING_RESULTS.contains(result)) {
          log.info("File [{}] blocked with result {} using {}.", fileUuid, result, malwareScanner.getProviderName());
          recordFileScan(malwareScanner, result);
          return result;
        }
        if (result == NOT_YET_REVIEWED) {
          // Transient provider failure - the file stays under review so it can be retried later
          // instead of defaulting to accept or delete.
          log.warn("Scan of file [{}] using {} provider not yet complete after a transient "
              + "failure, will retry later.", fileUuid, malwareScanner.getProviderName());
          recordFileScan(malwareScanner, result);
          return result;
        }
      } catch (AntivirusScanException | IOException e) {
        log.error("Exception occurred while scanning file {}, using {} provider", fileUuid,
            malwareScanner.getProviderName(), e);
        // The configuration decides between deletion and acceptance when a scan cannot finish.
        ReviewFileResult errorResult = isBlockWhenExceptionOccurs() ? ERROR_DURING_REVIEW_FILE_WILL_BE_DELETED :
            ERROR_DURING_REVIEW_FILE_WILL_BE_ACCEPTED;
        recordFileScan(malwareScanner, errorResult);
        return errorResult;
      }
    }

    log.debug("No virus found using {} for file [{}].", malwareScanner.getProviderName(), fileUuid);
    recordFileScan(malwareScanner, result);
    return result;
  }

  /**
   * Looks up a file that exceeds the provider's size limit by its hash and maps the outcome to a
   * review result. See {@link OversizedFileHashLookup}.
   */
  private ReviewFileResult lookUpOversizedFileByHash(MalwareScanner malwareScanner, IFileNode fileNode) {
    // The node UUID must parse as a UUID. If it does not, the exception reaches the catch in
    // reviewFile and becomes a deletion error. Each of the four lookup outcomes maps to exactly
    // one result.
    return switch (oversizedFileHashLookup.lookUp(malwareScanner, fileNode, UUID.fromString(fileNode.getUuid()), "file")) {
      case BLOCK -> VIRUS_DETECTED;
      case SKIP -> REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
      case DEFER -> NOT_YET_REVIEWED;
      case LIMITED -> REVIEW_LIMITED_HASH_CHECK;
    };
  }

  private ReviewFileResult doFileReview(MalwareScanner malwareScanner, StorageInputStream storageInputStream,
      long contentLength, String fileUuid) throws AntivirusScanException {
    // The switch has no default, so every MalwareScanResult variant needs a case of its own.
    switch (malwareScanner.scan(storageInputStream, contentLength, UUID.fromString(fileUuid))) {
      case MalwareScanResult.VirusFound v -> {
        log.warn("Virus found using {} for file [{}]. Scan result is {}", malwareScanner.getProviderName(), fileUuid,
            v.verdict());
        return VIRUS_DETECTED;
      }
      case MalwareScanResult.EncryptedFile encryptedFile -> {
        log.warn("File [{}] is encrypted/unscannable and not allowed. Scan result is {}", fileUuid, encryptedFile.verdict());
        return ENCRYPTED_FILE_NOT_ALLOWED;
      }
      case MalwareScanResult.UnsupportedMimeType mimeType -> {
        log.warn("File [{}] has wrong mime type '{}'. Scan result is {}", fileUuid, mimeType.mimeType(), mimeType.verdict());
        return MIME_TYPE_NOT_ALLOWED;
      }
      case MalwareScanResult.Success s -> {
        log.debug("No virus found using {} for file [{}]. Scan result is {}", malwareScanner.getProviderName(), fileUuid,
            s.verdict());
        return REVIEW_SUCCESSFUL;
      }
      // This does not end the part loop in attemptFileReview, so a later part can still block the
      // file or turn the result back to success.
      case MalwareScanResult.HashLookupInconclusive __ -> {
        // The hash lookup of an oversized file was inconclusive.
        return REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
      }
      // A retryable error becomes NOT_YET_REVIEWED, which attemptFileReview returns at once and
      // checkFile does not retry. Any other error is thrown and then mapped to a config-dependent
      // error result that gets one retry.
      case MalwareScanResult.Error(MalwareScanError error, Exception exception) -> {
        if (error.isRetryable()) {
          // Transient failure - leave the file under review instead of defaulting to accept or delete.
          log.warn("Scan of file [{}] using {} provider did not complete due to a transient error ({}). "
              + "File stays under review and will be retried.", fileUuid, malwareScanner.getProviderName(), error,
              exception);
          return NOT_YET_REVIEWED;
        }
        throw new AntivirusScanException(malwareScanner.getProviderName() + " failed to scan input stream!", exception);
      }
    }
  }

  private boolean isFileSizeInRange(IFileNode fileNode, long availableMaxFileSizeInBytes) {
    // The comparison is strictly greater than. With a limit of 100 bytes, a 100-byte file is
    // scanned in full while a 101-byte file goes to the hash lookup.
    if (fileNode.getContentLength() > availableMaxFileSizeInBytes) {
      log.warn("Skipping review for file node [{}] with content length of {} ({} bytes), as it exceeds the maximum "
              + "file size of {} ({} bytes).", fileNode.getUuid(), FileUtil.bytesToString(fileNode.getContentLength()),
          fileNode.getContentLength(), FileUtil.bytesToString(availableMaxFileSizeInBytes), availableMaxFileSizeInBytes);
      return false;
    }
    return true;
  }

  /**
   * Activation is read again on every review, and injection order is kept, which sets the
   * precedence shown in reviewFile.
   */
  private List<MalwareScannerProvider> getActivatedProviders() {
    return this.malwareScannerProviders.stream().filter(MalwareScannerProvider::isActivated)
        .toList();
  }

  /**
   * Loads the addresses to notify for the sender, then hands them, together with the file details
   * and the message key, to the failure notification service inside one transaction. reviewFile
   * never calls this method.
   */
  @Transactional
  public void sendFailedReviewNotification(String senderAddress, String reviewResultMessageKey, String uuid,
      String fileName, Instant uploadTime) {
    Set<String> mailsToNotify = reviewNotificationService.getMailsForNotification(senderAddress);
    notifyAboutFileReviewFailedService.notifyAboutFileReviewFailed(mailsToNotify, uuid, fileName,
        uploadTime, senderAddress, reviewResultMessageKey);
  }

  private StorageInputStreamIterator getFileContentAsStream(IFileNode fileNode) {
    ArrayDeque<IFileNode> fileNodeStack = new ArrayDeque<>();
    // A stack with a single element is the starting point the iterator needs in order to walk this
    // node.
    fileNodeStack.push(fileNode);
    return new StorageInputStreamIterator(fileNodeStack, storageManager);
  }

  private void recordFileScan(MalwareScanner malwareScanner, ReviewFileResult reviewFileResult) {
    // A limited hash check is counted under the size-skip tag, so the counter has no separate tag
    // for it.
    meterRegistry.counter(FILE_SCAN_COUNTER_METRIC,
            "result", (reviewFileResult == REVIEW_LIMITED_HASH_CHECK ? REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED : reviewFileResult).name(),
            "provider", malwareScanner.getProviderName())
        .increment();
  }

  private Timer fileScanDurationTimer(MalwareScanner malwareScanner) {
    return this.meterRegistry.timer(FILE_SCAN_DURATION_TIMER_METRIC, "provider", malwareScanner.getProviderName());
  }

  private boolean isBlockWhenExceptionOccurs() {
    // Read each time a scan fails, so a change to this setting applies to the next error.
    return this.loadConfigService.loadValueBooleanPrimitive("dravanix.reviewing.check.failed.block");
  }
}
