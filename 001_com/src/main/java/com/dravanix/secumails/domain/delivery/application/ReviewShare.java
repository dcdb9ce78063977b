/*
 * Runs the malware review of one delivery share and records its outcome. reviewShare reads the
 * share's security level and asks ShareReviewService which scanner providers are active and
 * whether the share needs review. It then lets each provider's scanner check the share through
 * checkDeliveryShare and folds the per-provider codes into one review result. That result is
 * persisted with a state transition, a recipient notification is sent in a separate transaction,
 * and the share is handed on through shareReady; a blocking result first deletes the share's
 * attachments. checkDeliveryShare splits the files by the scanner's size limit, looks up the
 * oversized ones by hash, streams the rest through the scanner and counts every outcome in a
 * metrics counter tagged by result and provider.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IUUIDAware;
import com.dravanix.server.manager.delivery.RegisterDeliveryShare;
import com.dravanix.server.manager.review.MalwareScanError;
import com.dravanix.server.manager.review.MalwareScanResult;
import com.dravanix.server.manager.review.MalwareScanner;
import com.dravanix.server.manager.review.MalwareScannerProvider;
import com.dravanix.server.manager.review.OversizedFileHashLookup;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.share.StorageInputStreamIterator;
import com.dravanix.server.manager.state.IStateManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.INodeRepository;
import com.dravanix.util.FileUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Component responsible for reviewing shares and updating their document states.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class ReviewShare
{
    /**
     * Counter name for per-provider scan outcomes; recordShareScan adds a "result" tag and a
     * "provider" tag to it.
     */
    private static final String SHARE_SCAN_COUNTER_METRIC = "dravanix.review.share.scan";

    /**
     * Result of a scan that failed, where the configuration allows to not block the share.
     */
    private static final int NOT_BLOCKED_AFTER_SCAN_FAILURE = -2;

    /**
     * Incremented once for each notification that fails after the review result was already
     * stored.
     */
    private static final String SHARE_NOTIFICATION_FAILED_METRIC = "dravanix.review.share.notification.failed";

    /**
     * Supplies the block-on-failed-check flag, which isBlockWhenExceptionOccurs reads on every
     * call rather than caching it.
     */
    private final LoadConfigService loadConfigService;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final IStorageManager storageManager;
    private final DeleteShare deleteShare;
    private final FindChildren findChildren;
    private final IStateManager stateManager;
    private final IFileNodeRepository fileNodeRepository;
    private final INodeRepository nodeRepository;
    private final TransactionTemplate transactionTemplate;
    private final ReviewShareNotificationService reviewShareNotificationService;
    private final RegisterDeliveryShare registerDeliveryShare;
    private final ShareReviewService shareReviewService;
    private final OversizedFileHashLookup oversizedFileHashLookup;

    /**
     * Because this field is final and initialized here, Lombok's generated constructor leaves it
     * out, so counters always go to Micrometer's global registry.
     */
    private final MeterRegistry meterRegistry = Metrics.globalRegistry;

    /**
     * An unknown share id is logged and ignored. A NOT_YET_REVIEWED code from any provider ends
     * the method before anything is persisted, so the share keeps its current state. A share that
     * isShareReviewable rejects is not scanned at all, yet is still stored as NOT_BLOCKED and
     * passed to shareReady.
     */
    public void reviewShare(final String shareId)
    {
        final var securityLevelOptional = deliveryShareRepository.findSecurityLevelByUuid(shareId);

        if (securityLevelOptional.isEmpty())
        {
            log.warn("Delivery share with id [{}] not found, skipping review", shareId);
            return;
        }

        log.debug("Reviewing delivery share [{}]", shareId);

        // determine all active providers, which might be empty
        final var activeProviders = shareReviewService.getActivatedProviders();

        // These flags carry non-blocking outcomes across providers; they are only combined into
        // one stored code after every provider has finished.
        boolean reviewSkippedMaxFileSize = false; // at least one provider skipped the review of at
                                                  // least one file due to the maximum file size
        boolean reviewLimitedHashCheck = false; // at least one provider only checked at least one
                                                // file by its hash
        boolean reviewSkippedFailedCheck = false; // at least one provider skipped the review of at
                                                  // least one file due to the failed check

        if (shareReviewService.isShareReviewable(shareId, securityLevelOptional.get(),
                activeProviders))
        {
            // Providers run in list order. A blocking code from one provider ends the loop, so
            // later providers never scan that share, while non-blocking codes only set the flags
            // above.
            for (final var provider : activeProviders)
            {
                int result;

                // The scanner is closed after each provider's check. An exception thrown while
                // creating, using or closing it is treated as a failed check and counted against
                // the provider.
                try (final var malwareScanner = provider.provide())
                {
                    result = checkDeliveryShare(shareId, malwareScanner);
                }
                catch (Exception e)
                {
                    log.warn("Can not review share [{}]", shareId, e);
                    recordShareScan(provider,
                        ReviewShareResult.BLOCKED_REVIEWER_FAILED_TO_CHECK);
                    // Unlike a failure inside checkDeliveryShare, an exception that reaches this
                    // catch blocks the share whatever the dravanix.reviewing.check.failed.block
                    // setting is.
                    result = ReviewShareResult.BLOCKED_REVIEWER_FAILED_TO_CHECK;
                }

                // the share stays under review and is reviewed again later
                if (result == ReviewShareResult.NOT_YET_REVIEWED)
                {
                    return;
                }

                // -2 means a scan failed but configuration lets the share pass; it does not stop
                // the loop, and on its own it ends as NOT_BLOCKED.
                if (result == NOT_BLOCKED_AFTER_SCAN_FAILURE)
                {
                    reviewSkippedFailedCheck = true;
                }
                else if (result == ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED)
                {
                    reviewSkippedMaxFileSize = true;
                }
                else if (result == ReviewShareResult.REVIEW_LIMITED_HASH_CHECK)
                {
                    reviewLimitedHashCheck = true;
                }
                else if (result != ReviewShareResult.NOT_BLOCKED)
                {
                    // Any other code, for example BLOCKED_BY_VIRUS_SCANNER (1) or
                    // BLOCKED_REVIEWER_FAILED_TO_CHECK (99), is persisted as it is and ends the
                    // review.
                    log.info("Reviewing of share [{}] failed with code: {}", shareId, result);
                    // 28: target state of a failed review
                    applyReviewResultAndNotify(shareId, result, 28);

                    // The blocking result and its notification are committed before any attachment
                    // is deleted, so a deletion failure cannot undo them.
                    if (deleteAttachmentsOf(shareId))
                    {
                        shareReady(shareId);
                    }
                    else
                    {
                        // at least one attachment of the share could not be deleted
                        // do NOT forward it to FTN anyways to avoid incomplete shares
                        log.warn(
                            "Failed to delete attachments of share [{}], not forwarded to FTN.",
                            shareId);
                    }
                    return;
                }
            }

            // Also logged when the provider list is empty but the share was still reviewable,
            // because the loop then does nothing.
            log.info("Reviewing of share [{}] succeeded.", shareId);
        }

        final int reviewResult;
        // Example: provider A returns REVIEW_LIMITED_HASH_CHECK and provider B returns -2, so both
        // flags are set and 3 is stored. A limited hash check alone stores 5. Only -2 or
        // NOT_BLOCKED results store 0.
        if (reviewSkippedMaxFileSize || (reviewLimitedHashCheck && reviewSkippedFailedCheck))
        {
            reviewResult = ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
        }
        else if (reviewLimitedHashCheck)
        {
            reviewResult = ReviewShareResult.REVIEW_LIMITED_HASH_CHECK;
        }
        else
        {
            reviewResult = ReviewShareResult.NOT_BLOCKED;
        }

        // 27: target state of a finished review
        applyReviewResultAndNotify(shareId, reviewResult, 27);
        // Reached both after a completed review and when the share needed no review.
        shareReady(shareId);
    }

    /**
     * Reloads the share by uuid after the review transactions have committed, so
     * RegisterDeliveryShare gets a freshly loaded entity.
     */
    private void shareReady(final String shareId)
    {
        final var deliveryShare = deliveryShareRepository.findByUuid(shareId);
        registerDeliveryShare.shareReady(deliveryShare);
    }

    /**
     * Persists the review result in one transaction and dispatches the recipient notification in a
     * separate transaction.
     *
     * <p>
     * Notification failures are logged, measured and never propagate.
     *
     * @param shareId     the delivery share uuid
     * @param reviewCode  the review outcome
     * @param targetState the document status reached once the review is finished
     */
    private void applyReviewResultAndNotify(final String shareId, final int reviewCode,
        final int targetState)
    {
        // The entity is loaded inside the transaction, so setReviewResult and the state transition
        // are written together. If either throws, the template rethrows to reviewShare and no
        // notification is sent.
        transactionTemplate.executeWithoutResult(status -> {
            final var deliveryShare =
                deliveryShareRepository.findByUuid(shareId);
            deliveryShare.setReviewResult(reviewCode);
            stateManager.transitionTo(deliveryShare, targetState);
        });

        // Started only after the first transaction has committed, so the notification reads the
        // persisted review result.
        transactionTemplate.executeWithoutResult(status -> {
            try
            {
                final var share =
                    deliveryShareRepository.findByUuid(shareId);
                // The catch sits inside the callback, so a failing notification never escapes the
                // template or reaches reviewShare, and the share still goes on to shareReady.
                reviewShareNotificationService.sendNotification(share);
            }
            catch (Exception e)
            {
                log.error(
                    "Failed to send notification for share [{}]; review result already persisted, no retry will occur.",
                    shareId, e);
                meterRegistry.counter(SHARE_NOTIFICATION_FAILED_METRIC).increment();
            }
        });
    }

    /**
     * Partitions the files of a share into those that are reviewed now and those that are skipped
     * due to the maximum file size. Empty files are not reviewed at all.
     * 
     * @param documentId the id of the share
     * @param maxFileSizeBytes the scanner specific maximum file size in bytes (from
     *        getMaxFileSizeInBytes())
     * @return an iterator over the files to review and the list of {@link IFileNode} skipped due
     *         to the maximum file size
     */
    private ReviewFileBatch partitionFilesForReview(final String documentId,
        final long maxFileSizeBytes)
    {
        // using a Deque with first-in-first-out behaviour
        final var filesToReview = new ArrayDeque<IFileNode>();
        final List<IFileNode> skippedOversizedFiles = new ArrayList<>();

        // Each file node of the share is sorted once: larger than the limit goes to the oversized
        // list, exactly 0 bytes is dropped, and everything else is queued for scanning. Example
        // with a 100-byte limit: a 100-byte file is scanned, a 101-byte file is oversized and a
        // 0-byte file is dropped.
        fileNodeRepository.findAllByDeliveryShareOrSubmitShareOrSecuFormShareUuid(documentId)
            .forEach(fileNode -> {

                if (fileNode.getContentLength() > maxFileSizeBytes)
                {
                    log.warn(
                        "Skipping review for file node [{}] with content length of {} ({} bytes), as it exceeds the maximum file size of {} ({} bytes).",
                        fileNode.getUuid(), FileUtil.bytesToString(fileNode.getContentLength()),
                        fileNode.getContentLength(), FileUtil.bytesToString(maxFileSizeBytes),
                        maxFileSizeBytes);
                    skippedOversizedFiles.add(fileNode);
                }
                else if (fileNode.getContentLength() == 0L)
                {
                    log.info(
                        "Skipping review for file node [{}] with content length of 0 bytes, as it is empty.",
                        fileNode.getUuid());
                }
                else
                {
                    filesToReview.add(fileNode);
                }
            });

        // The queue and the storage manager go to StorageInputStreamIterator, which
        // checkDeliveryShare consumes one resource at a time; the oversized list is kept apart for
        // hash lookups.
        return new ReviewFileBatch(new StorageInputStreamIterator(filesToReview, storageManager),
            skippedOversizedFiles);
    }

    /**
     * Returns one review code for one scanner and records exactly one scan counter on every return
     * path. Oversized files are hash-checked first, so a blocking or deferring lookup returns
     * before any file is streamed.
     */
    private int checkDeliveryShare(final String shareId, final MalwareScanner malwareScanner)
    {
        final var fileBatch = partitionFilesForReview(shareId, malwareScanner.getMaxFileSizeInBytes());
        int oversizedResult = ReviewShareResult.NOT_BLOCKED;
        if (fileBatch.filesSkippedDueToSize())
        {
            // files skipped due to the scanner's maximum file size can still be hash-checked
            oversizedResult =
                lookUpOversizedFilesByHash(shareId, malwareScanner, fileBatch.oversizedFiles());
            // Codes 3 and 5 mean the lookups found no malware, so the normal scan still runs; any
            // other code from lookUpOversizedFilesByHash, namely 1 or -1, is final.
            if (oversizedResult != ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED
                && oversizedResult != ReviewShareResult.REVIEW_LIMITED_HASH_CHECK)
            {
                // a blocking or deferred hash lookup decides the review
                recordShareScan(malwareScanner, oversizedResult);
                return oversizedResult;
            }
        }

        // Set when the scanner reports a file as inconclusive. It later turns an otherwise clean
        // result into 3 and tells the error handling that files stayed unscanned.
        boolean hashLookupInconclusive = false;
        final StorageInputStreamIterator iterator = fileBatch.iterator();
        while (iterator.hasNext())
        {
            // Obtaining the resource is part of the try header, so a failure in next() is also
            // caught below; each file's stream is closed before the next one is opened.
            try (final var inputStreamResource = iterator.next())
            {
                final var resource = inputStreamResource.getResource();
                final long contentLength = resource.contentLength();

                // The measured duration only feeds the throughput figure in the log lines.
                final StopWatch stopWatch = StopWatch.createStarted();
                final var scanResult = malwareScanner.scan(inputStreamResource, contentLength,
                    UUID.fromString(shareId));
                stopWatch.stop();

                final long durationMS = stopWatch.getTime(TimeUnit.MILLISECONDS);

                // Every blocking verdict records its counter and returns at once, leaving later
                // files unscanned; Success and HashLookupInconclusive continue with the next file.
                switch (scanResult)
                {
                    case MalwareScanResult.VirusFound virus ->
                    {
                        log.warn(
                            "Virus found in file [{}] of share [{}] ({} bytes). Scan result is {}. ({})",
                            resource.getFileUuid(), shareId, contentLength, virus.verdict(),
                            calculateMegabytePerSecond(contentLength, durationMS));
                        recordShareScan(malwareScanner, ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER);
                        return ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER;
                    }
                    case MalwareScanResult.UnsupportedMimeType unsupported ->
                    {
                        log.warn(
                            "File [{}] of share [{}] ({} bytes) has wrong mime type '{}'. Scan result is {}. ({})",
                            resource.getFileUuid(), shareId, contentLength,
                            unsupported.mimeType(), unsupported.verdict(),
                            calculateMegabytePerSecond(contentLength, durationMS));
                        recordShareScan(malwareScanner,
                            ReviewShareResult.BLOCKED_BY_MIME_TYPE_CHECK);
                        return ReviewShareResult.BLOCKED_BY_MIME_TYPE_CHECK;
                    }
                    case MalwareScanResult.EncryptedFile encryptedFile ->
                    {
                        log.warn(
                            "File [{}] of share [{}] ({} bytes) is encrypted/unscannable and not allowed. Scan result is {}. ({})",
                            resource.getFileUuid(), shareId, contentLength,
                            encryptedFile.verdict(),
                            calculateMegabytePerSecond(contentLength, durationMS));
                        recordShareScan(malwareScanner,
                            ReviewShareResult.BLOCKED_BY_ENCRYPTED_FILE);
                        return ReviewShareResult.BLOCKED_BY_ENCRYPTED_FILE;
                    }
                    case MalwareScanResult.Success success ->
                        log.debug(
                            "No Virus found in file [{}] of share [{}] ({} bytes). Scan result is {}. ({})",
                            resource.getFileUuid(), shareId, contentLength, success.verdict(),
                            calculateMegabytePerSecond(contentLength, durationMS));
                    // the file was not completely scanned, so the share is reported as such
                    case MalwareScanResult.HashLookupInconclusive ignored ->
                        hashLookupInconclusive = true;
                    case MalwareScanResult.Error error ->
                    {
                        // Passing the unscanned flag makes a tolerated failure report 3 instead of
                        // -2 when oversized or inconclusive files already exist.
                        final int result = handleError(malwareScanner, shareId, error,
                            fileBatch.filesSkippedDueToSize() || hashLookupInconclusive);
                        recordShareScan(malwareScanner, result);
                        return result;
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions from reading the content length or from scanning take the same path
                // as non-retryable scan errors.
                final int result = handleException(malwareScanner, shareId, e,
                    fileBatch.filesSkippedDueToSize() || hashLookupInconclusive);
                recordShareScan(malwareScanner, result);
                return result;
            }
        }

        // If no files were oversized, oversizedResult is still NOT_BLOCKED here. Example: the
        // oversized lookups gave 5 but one streamed file was inconclusive, so 3 is returned;
        // without the inconclusive file 5 is returned; with no oversized files and only Success
        // verdicts 0 is returned.
        if (oversizedResult == ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED
            || hashLookupInconclusive)
        {
            log.warn(
                "Review of share [{}] using {} left at least one file without a complete scan.",
                shareId, malwareScanner.getProviderName());
            recordShareScan(malwareScanner,
                ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED);
            return ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
        }
        else if (oversizedResult == ReviewShareResult.REVIEW_LIMITED_HASH_CHECK)
        {
            recordShareScan(malwareScanner, ReviewShareResult.REVIEW_LIMITED_HASH_CHECK);
            return ReviewShareResult.REVIEW_LIMITED_HASH_CHECK;
        }
        else
        {
            log.debug("No virus found using {} for share [{}].",
                malwareScanner.getProviderName(), shareId);
            recordShareScan(malwareScanner, ReviewShareResult.NOT_BLOCKED);
            return ReviewShareResult.NOT_BLOCKED;
        }
    }

    /**
     * Looks up the hashes of all files that exceeded the scanner's maximum file size.
     *
     * @return {@link ReviewShareResult#REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED} if the scanner does
     *         not support hash lookups or at least one file could not be identified,
     *         {@link ReviewShareResult#REVIEW_LIMITED_HASH_CHECK} if all files were checked by their
     *         hash, or the first other lookup result (e.g.
     *         {@link ReviewShareResult#BLOCKED_BY_VIRUS_SCANNER} for a known malicious file)
     */
    private int lookUpOversizedFilesByHash(final String shareId,
        final MalwareScanner malwareScanner, final List<IFileNode> oversizedFiles)
    {
        // without hash lookups the oversized files stay skipped
        if (!malwareScanner.supportsHashLookup())
        {
            // Nothing is looked up, so checkDeliveryShare still streams the files within the limit
            // and finally reports 3.
            return ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
        }

        // A skipped file is only remembered, and the loop goes on, so that a later blocking or
        // deferring lookup can still decide the result.
        boolean filesSkipped = false;
        // Example: lookups of LIMITED, SKIP, LIMITED give 3; LIMITED, LIMITED give 5; SKIP then
        // BLOCK returns 1 at the second file.
        for (final var fileNode : oversizedFiles)
        {
            final int result = lookUpByHash(shareId, fileNode, malwareScanner);
            if (result == ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED)
            {
                filesSkipped = true;
            }
            else if (result != ReviewShareResult.REVIEW_LIMITED_HASH_CHECK)
            {
                // a blocking or deferred lookup decides the result
                return result;
            }
        }
        return filesSkipped
            ? ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED
            : ReviewShareResult.REVIEW_LIMITED_HASH_CHECK;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for an id that is not a UUID. The exception
     * is raised outside checkDeliveryShare's try, so it reaches reviewShare and blocks the share
     * with 99.
     */
    private int lookUpByHash(final String shareId, final IFileNode fileNode,
        final MalwareScanner malwareScanner)
    {
        return switch (oversizedFileHashLookup.lookUp(malwareScanner, fileNode, UUID.fromString(shareId),
            "share"))
        {
            case BLOCK -> ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER;
            case LIMITED -> ReviewShareResult.REVIEW_LIMITED_HASH_CHECK;
            case SKIP -> ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED;
            // The switch names all four lookup verdicts without a default; a deferred lookup
            // becomes -1, which makes reviewShare return without persisting.
            case DEFER -> ReviewShareResult.NOT_YET_REVIEWED;
        };
    }

    private boolean isBlockWhenExceptionOccurs()
    {
        // Chooses in handleException between blocking the share and letting it pass after a scan
        // failure.
        return loadConfigService
            .loadValueBooleanPrimitive("dravanix.reviewing.check.failed.block");
    }

    /**
     * Handles errors returned by the malware scanner.
     *
     * @param malwareScanner the scanner that returned the error
     * @param shareId the share id
     * @param error the error returned by the malware scanner
     * @param hasUnscannedFiles if there are unscanned files
     * @return the review status code
     */
    private int handleError(final MalwareScanner malwareScanner, final String shareId,
        final MalwareScanResult.Error error, final boolean hasUnscannedFiles)
    {
        // non-retryable failures are handled like exceptions; retryable failures keep the share
        // "not yet reviewed" so it is reviewed again later
        if (!error.error().isRetryable())
        {
            // The error's own exception is passed on, so a non-retryable error gets the same
            // logging and the same configuration-dependent outcome as a thrown exception.
            return handleException(malwareScanner, shareId, error.exception(), hasUnscannedFiles);
        }

        // logged as debug, as the check will be done again later
        if (error.error() == MalwareScanError.SLOW_DOWN)
        {
            log.debug("Delivery share [{}] not reviewed: {} is currently unavailable.", shareId,
                malwareScanner.getProviderName());
        }
        else
        {
            log.warn(
                "Delivery share [{}] could not be reviewed by provider '{}': the scan did not complete ({}). Share stays under review and will be retried.",
                shareId, malwareScanner.getProviderName(), error.error());
        }

        // Returning -1 makes reviewShare end without storing a result or changing the share's
        // state.
        return ReviewShareResult.NOT_YET_REVIEWED;
    }

    /**
     * Handles exceptions thrown by the malware scanner.
     *
     * @param malwareScanner the scanner that threw the error
     * @param shareId the share id
     * @param e the exception thrown by the malware scanner
     * @param hasUnscannedFiles if there are unscanned files
     * @return the review status code
     */
    private int handleException(final MalwareScanner malwareScanner, final String shareId,
        final Exception e, final boolean hasUnscannedFiles)
    {
        // The scanner's status is logged together with the exception to show its state at the time
        // of failure.
        log.error("Could not scan parts of share [{}] using {} in status '{}'", shareId,
            malwareScanner.getProviderName(), malwareScanner.getScanStatus(), e);

        // With the flag set the result is 99; otherwise it is 3 when files were already unscanned,
        // else -2.
        if (isBlockWhenExceptionOccurs())
        {
            log.error("Blocking share [{}] as it could not be scanned.", shareId, e);
            return ReviewShareResult.BLOCKED_REVIEWER_FAILED_TO_CHECK;
        }
        else
        {
            log.warn("Not blocking share [{}], which could not be reviewed, due to configuration.",
                shareId);
            // shares with unscanned files must not be reported as fully reviewed
            return hasUnscannedFiles ? ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED
                : NOT_BLOCKED_AFTER_SCAN_FAILURE;
        }
    }

    private void recordShareScan(final MalwareScanner malwareScanner, final int result)
    {
        recordShareScan(malwareScanner.getProviderName(), result);
    }

    /**
     * Used by reviewShare, where no scanner object may exist because provide() itself can throw.
     */
    private void recordShareScan(final MalwareScannerProvider provider, final int result)
    {
        recordShareScan(provider.getProviderName(), result);
    }

    /**
     * Records the outcome of a malware scan as a counter.
     *
     * @param providerName the name of the scanner that reported the result
     * @param result the review status code returned by the scanner
     */
    private void recordShareScan(final String providerName, final int result)
    {
        // -2 and 0 share the tag "not_blocked", and 3 and 5 share "review_skipped_max_file_size";
        // an unexpected code is tagged with its number, for example "unknown_7".
        final String resultTag = switch (result)
        {
            case ReviewShareResult.NOT_YET_REVIEWED -> "not_yet_reviewed";
            case NOT_BLOCKED_AFTER_SCAN_FAILURE, ReviewShareResult.NOT_BLOCKED ->
                "not_blocked";
            case ReviewShareResult.REVIEW_SKIPPED_MAX_FILE_SIZE_EXCEEDED,
                    ReviewShareResult.REVIEW_LIMITED_HASH_CHECK -> "review_skipped_max_file_size";
            case ReviewShareResult.BLOCKED_BY_VIRUS_SCANNER -> "virus_detected";
            case ReviewShareResult.BLOCKED_BY_MIME_TYPE_CHECK -> "mime_blocked";
            case ReviewShareResult.BLOCKED_BY_ENCRYPTED_FILE -> "encrypted_file_blocked";
            case ReviewShareResult.BLOCKED_REVIEWER_FAILED_TO_CHECK -> "scan_error_blocked";
            case ReviewShareResult.BLOCKED_OTHER -> "blocked_other";
            default -> "unknown_" + result;
        };

        meterRegistry.counter(SHARE_SCAN_COUNTER_METRIC, "result", resultTag, "provider",
            providerName).increment();
    }

    /**
     * Calculates MB/s based on a contentLength and durationMS.
     *
     * @param contentLength the number of bytes
     * @param durationMS the duration in milliseconds
     * @return the formatted rate or "N/A" if the duration is not positive
     */
    static String calculateMegabytePerSecond(long contentLength, long durationMS)
    {
        // Guards against dividing by zero, for example when a small file is scanned in under 1 ms.
        if (durationMS <= 0)
        {
            return "N/A";
        }

        // Example: 10485760 bytes in 2000 ms gives 10 / 2.0 = "5.00 mb/s"; Locale.ENGLISH fixes
        // the decimal point whatever the default locale is.
        return String.format(Locale.ENGLISH, "%.2f mb/s",
            (contentLength / 1048576f) / (durationMS / 1000.0d));
    }

    /**
     * Only delete the attachments of a share.
     *
     * @return {@code true} if all attachments were (already) deleted; note that there are cases,
     *         where we do not want to forward the share if not all attachments were deleted (e.g.
     *         after a failed review)
     */
    private boolean deleteAttachmentsOf(final String shareId)
    {
        // The uuids are collected first, and each node is then reloaded inside its own
        // transaction.
        final var attachmentUuids = findChildren.findChildren(shareId)
            .stream().map(IUUIDAware::getUuid).toList();

        // each attachment is deleted in its own transaction, so one failing attachment does not
        // cancel the deletion of the remaining ones
        int failedToDelete = 0;
        for (final var attachmentUuid : attachmentUuids)
        {
            try
            {
                transactionTemplate.executeWithoutResult(status -> {
                    final var nodeToDelete = nodeRepository.findByUuid(attachmentUuid);
                    // A node that is already gone counts as deleted, so a repeated call on a
                    // partly cleaned share can still return true.
                    if (nodeToDelete != null)
                    {
                        deleteShare.deleteNode(nodeToDelete);
                    }
                });
            }
            catch (Exception e)
            {
                failedToDelete++;
                log.error(
                    "Failed to delete attachment [{}] of share [{}] after failed review; continuing with remaining attachments.",
                    attachmentUuid, shareId, e);
            }
        }

        // Example: with 3 attachments and one failure the log reads "Deleted #2 of #3" and false
        // is returned; a share without attachments logs 0 of 0 and returns true.
        log.info("Deleted #{} of #{} attachments from share [{}] after failed review.",
            attachmentUuids.size() - failedToDelete, attachmentUuids.size(), shareId);
        return failedToDelete == 0;
    }
}
