/*
 * Stores files as objects in one S3 bucket through the async SDK client, and blocks on each
 * returned future with join so every public method looks synchronous to its caller. Every object
 * read and write carries the same customer-provided AES-256 key and its MD5, both derived once in
 * the constructor. The constructor makes sure the bucket exists, then starts an asynchronous
 * listing that totals object sizes. Uploads, copies, completed multipart uploads and deletes
 * adjust the same running total, so the scan result is added to it rather than stored over it.
 * Multipart uploads are driven by the caller as begin, upload parts, then complete or abort, and
 * listUploadParts reports the parts already stored.
 */
package com.dravanix.storage;

import com.dravanix.server.manager.quota.Quota;
import com.dravanix.storage.exception.StorageWriteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.jetbrains.annotations.NotNull;

import software.amazon.awssdk.awscore.retry.AwsRetryStrategy;
import software.amazon.awssdk.core.SdkPlugin;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.BucketLifecycleConfiguration;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.ExpirationStatus;
import software.amazon.awssdk.services.s3.model.GetBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.LifecycleRule;
import software.amazon.awssdk.services.s3.model.LifecycleRuleFilter;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ListPartsRequest;
import software.amazon.awssdk.services.s3.model.ListPartsResponse;
import software.amazon.awssdk.services.s3.model.Part;
import software.amazon.awssdk.services.s3.model.PutBucketLifecycleConfigurationRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;

/**
 * S3-backed implementation of {@link IStorage} using the AWS SDK v2 async client
 * together with {@link S3TransferManager} for uploads and multipart handling.
 */
@Log4j2
public class S3V2Storage implements IStorage {

    // Use SSE-C (customer-provided keys) with AES-256.
    public static final String SSE_ALGORITHM = "AES256";

    /**
     * Disables AWS-SDK-level retries; applied to multipart-part uploads ({@code uploadPart}).
     */
    private static final SdkPlugin NO_RETRY = builder ->
        builder.overrideConfiguration((ClientOverrideConfiguration.Builder builderOverride) ->
            builderOverride.retryStrategy(AwsRetryStrategy.doNotRetry()));

    /**
     * Every request in this class targets this one bucket, which the constructor creates if a HEAD
     * on it returns 404.
     */
    private final String bucketName;
    /**
     * All calls on this client are followed by join or a completion callback, so failures arrive
     * as CompletionException wrapping the SDK error, or bare in callbacks.
     */
    private final S3AsyncClient s3Client;
    /**
     * Used only by putFile; multipart parts go straight through s3Client instead.
     */
    private final S3TransferManager transferManager;
    /**
     * Supplies the threads that read caller InputStreams for AsyncRequestBody.fromInputStream in
     * putFile and uploadPart.
     */
    private final ExecutorService executorService;
    /**
     * Base64 of the raw key bytes, sent as the SSE-C customer key on every encrypted request.
     */
    private final String sseKey;
    /**
     * Base64 of the MD5 of the raw key bytes, not of the Base64 text, sent alongside the key on
     * each SSE-C request.
     */
    private final String sseKeyMd5;
    // Accounted bytes: startup scan result plus changes made by this instance.
    private final AtomicReference<BigInteger> currentUsedSpace;
    // Completes when the used-space scan finishes (or fails).
    final CompletableFuture<Void> usedSpaceScan;

    /**
     * Only stored and returned by the accessors; no method in this class reads it.
     */
    private boolean locked;
    /**
     * Only stored and returned; nothing in this class compares used space against it.
     */
    private Quota quota;

    /**
     * Creates a new S3-backed storage bound to a single bucket.
     */
    public S3V2Storage(S3AsyncClient s3Client,
                       S3TransferManager transferManager,
                       ExecutorService executorService,
                       SecretKey encryptionKey,
                       String bucketName) {
        this.s3Client = s3Client;
        this.transferManager = transferManager;
        this.executorService = executorService;
        // The SSE-C header carries the key as Base64, so the raw bytes from getEncoded are encoded
        // once here and reused for every request.
        this.sseKey = Base64.getEncoder().encodeToString(encryptionKey.getEncoded());
        try {
            // The digest is taken over the same raw bytes that were Base64-encoded above, so key
            // and MD5 always describe the same key.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(encryptionKey.getEncoded());
            this.sseKeyMd5 = Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is reached only on a broken
            // runtime and aborts construction.
            throw new IllegalStateException("Failed to calculate MD5 hash for SSE-C key", e);
        }
        this.bucketName = bucketName;
        // Runs before the scan starts, so the listing always targets an existing bucket; its
        // IllegalStateException aborts construction and no instance is returned.
        createBucket();

        // The counter must exist before scanUsedSpace runs, since its completion callback adds
        // into it; writes done before the scan finishes are counted here first.
        this.currentUsedSpace = new AtomicReference<>(BigInteger.ZERO);
        // Construction returns without waiting for the scan; code that needs the full total can
        // wait on usedSpaceScan or check isUsedSpaceInitialized.
        this.usedSpaceScan = scanUsedSpace();
    }

    /** Asynchronously sums the sizes of all objects in the bucket and adds the total to the used space. */
    private CompletableFuture<Void> scanUsedSpace() {
        // AtomicLong because the subscriber callbacks run on SDK threads rather than the
        // constructing thread.
        AtomicLong bytes = new AtomicLong();
        StopWatch scan = StopWatch.createStarted();
        // The paginator requests every page of the listing and contents yields each S3Object in
        // turn, whose size is added to bytes. Example: objects of 100 and 250 bytes give scanned =
        // 350, which is then added to whatever uploads already counted.
        return s3Client.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(bucketName).build())
            .contents()
            .subscribe(s3Object -> bytes.addAndGet(s3Object.size()))
            .thenRun(() -> {
                long scanned = bytes.get();
                // Add the scan result rather than overwrite: writes/deletes that ran before the
                // async scan completed already adjusted the counter, and overwriting would
                // clobber them (e.g. a just-uploaded file would vanish from used-space).
                addUsedSpace(BigInteger.valueOf(scanned));
                // Set only on success; after a failed scan it stays false for the lifetime of this
                // instance.
                usedSpaceInitialized = true;
                log.info("Used-space scan of S3 bucket '{}' completed: {} bytes in {} ms", bucketName, scanned, scan.getTime());
            })
            .exceptionally(error -> {
                // Returning null turns the failure into normal completion, so usedSpaceScan never
                // completes exceptionally and waiters can tell success from failure only through
                // isUsedSpaceInitialized.
                log.warn("Used-space scan of S3 bucket '{}' failed — used-space accounting will only track changes since startup and the used-space metric stays unreported until the next restart.", bucketName, error);
                return null;
            });
    }

    /** Whether the used-space scan has completed successfully. */
    @Override
    public boolean isUsedSpaceInitialized() {
        return usedSpaceInitialized;
    }

    /**
     * volatile because the scan callback writes it on an SDK thread while other threads read it
     * through isUsedSpaceInitialized.
     */
    private volatile boolean usedSpaceInitialized;

    /**
     * accumulateAndGet repeats the update on contention, so concurrent uploads, copies and the
     * scan never lose an addition; BigInteger keeps the sum from overflowing while it grows.
     */
    private void addUsedSpace(BigInteger delta) {
        currentUsedSpace.accumulateAndGet(delta, BigInteger::add);
    }

    /**
     * Called only from onDeleteComplete after a delete succeeds, with the size read by the HEAD
     * that preceded the delete.
     */
    private void freeUsedSpace(BigInteger delta) {
        currentUsedSpace.accumulateAndGet(delta, BigInteger::subtract);
    }

    /**
     * Sends a HEAD with the SSE-C headers; only a 404 becomes false, while any other error is
     * logged and rethrown as UncheckedIOException so it is never read as a missing file.
     */
    @Override
    public boolean checkFileExists(String slotUuid) {
        try {
            s3Client.headObject(HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(slotUuid)
                .sseCustomerKey(sseKey)
                .sseCustomerAlgorithm(SSE_ALGORITHM)
                .sseCustomerKeyMD5(sseKeyMd5)
                .build())
                .join();
            return true;
        } catch (CompletionException e) {
            Throwable cause = unwrap(e);
            if (isS3NotFound(cause)) {
                log.debug("File '{}' does not exist in storage.", slotUuid);
                return false;
            }
            log.error("Failed to check existence of file '{}' in S3 storage.", slotUuid, cause);
            throw new UncheckedIOException("Failed to check existence of file '" + slotUuid + "' in S3 storage", new IOException(cause));
        }
    }

    /**
     * Reads the source size first, then copies server-side within the same bucket; the size is
     * added to used space only after the copy succeeds, so a failed copy changes nothing.
     */
    @Override
    public void copyFile(String sourceUuid, String targetUuid) throws StorageWriteException {
        try {
            // getFileSize returns 0 for a missing source instead of throwing, so that case reaches
            // copyObject and fails there.
            long fileSize = getFileSize(sourceUuid);

            // Use SSE-C for both the source object (copy source must be encrypted with these SSE parameters)
            // and for the destination object.
            s3Client.copyObject(CopyObjectRequest.builder()
                .sourceBucket(bucketName)
                .sourceKey(sourceUuid)
                .destinationBucket(bucketName)
                .destinationKey(targetUuid)
                .sseCustomerKey(sseKey)
                .sseCustomerAlgorithm(SSE_ALGORITHM)
                .sseCustomerKeyMD5(sseKeyMd5)
                .copySourceSSECustomerKey(sseKey)
                .copySourceSSECustomerAlgorithm(SSE_ALGORITHM)
                .copySourceSSECustomerKeyMD5(sseKeyMd5)
                .build())
                .join();

            // The copy is a new full-size object, so its size is counted again. Example: copying a
            // 1,000-byte object raises the total by 1,000.
            addUsedSpace(BigInteger.valueOf(fileSize));
            log.debug("Copied stored '{}' to '{}'.", sourceUuid, targetUuid);
        } catch (CompletionException | S3Exception | UncheckedIOException e) {
            log.error("Could not copy object from '{}' to '{}' in S3 storage.", sourceUuid, targetUuid, e);
            throw new StorageWriteException("Failed to copy object in S3 storage", e);
        }
    }

    @Override
    public void moveFile(String sourceUuid, String targetUuid) {
        // Always throws; callers have to combine copyFile and deleteFileByName themselves.
        throw new UnsupportedOperationException("Move operation is not supported for S3 storage; use copy and delete instead.");
    }

    /**
     * Returns the Content-Length from a HEAD; a 404 yields 0 instead of an exception, so a caller
     * cannot tell a missing object from an empty one by this value alone.
     */
    @Override
    public long getFileSize(String slotUuid) {
        try {
            HeadObjectResponse headObjectResponse = s3Client.headObject(HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(slotUuid)
                .sseCustomerKey(sseKey)
                .sseCustomerAlgorithm(SSE_ALGORITHM)
                .sseCustomerKeyMD5(sseKeyMd5)
                .build())
                .join();
            return headObjectResponse.contentLength();
        } catch (CompletionException e) {
            Throwable cause = unwrap(e);
            if (isS3NotFound(cause)) {
                logFileNotFound(slotUuid);
                return 0L;
            }
            log.error("Failed to retrieve object metadata of file '{}' in S3 storage.", slotUuid, cause);
            throw new UncheckedIOException("Failed to retrieve object metadata of file '" + slotUuid + "' in S3 storage", new IOException(cause));
        }
    }

    /**
     * Reads the size first so the freed bytes can be subtracted later; if that HEAD fails for any
     * reason, nothing is deleted and the method returns without an exception.
     */
    @Override
    public void deleteFileByName(String slotUuid) {
        long fileSize;
        try {
            HeadObjectResponse headResponse = s3Client.headObject(HeadObjectRequest.builder()
                .bucket(bucketName)
                .key(slotUuid)
                .sseCustomerKey(sseKey)
                .sseCustomerAlgorithm(SSE_ALGORITHM)
                .sseCustomerKeyMD5(sseKeyMd5)
                .build())
                .join();
            fileSize = headResponse.contentLength();
        } catch (CompletionException e) {
            // Same 404 test as isS3NotFound; both branches return before any delete request is
            // sent.
            Throwable cause = e.getCause();
            if (cause instanceof S3Exception s3Ex && s3Ex.statusCode() == 404) {
                logFileNotFound(slotUuid);
            } else {
                log.warn("Failed to retrieve object metadata of file with name {} before delete. Exception:", slotUuid, e);
            }
            return;
        }

        // The delete is not joined: the method returns before S3 answers, and the counter is
        // adjusted later on the callback thread. DeleteObject takes no SSE-C headers.
        s3Client.deleteObject(DeleteObjectRequest.builder()
            .bucket(bucketName)
            .key(slotUuid)
            .build())
            .whenComplete((deleteObjectResponse, throwable) -> onDeleteComplete(slotUuid, fileSize, throwable));
    }

    /**
     * Frees the size measured by the earlier HEAD only when the delete succeeded; the whole body
     * sits in a catch so no exception escapes into the SDK completion thread.
     */
    private void onDeleteComplete(String slotUuid, long fileSize, Throwable throwable) {
        try {
            if (throwable == null) {
                freeUsedSpace(BigInteger.valueOf(fileSize));
                log.debug("Deleted file '{}' from S3 storage.", slotUuid);
                return;
            }

            // The callback may receive the error wrapped in CompletionException or bare, so both
            // shapes are reduced to the underlying cause.
            Throwable cause = (throwable instanceof CompletionException completionEx) ? completionEx.getCause() : throwable;
            // A 404 here means the object vanished between the HEAD and the DELETE; no space is
            // freed on this path.
            if (cause instanceof S3Exception s3Ex && s3Ex.statusCode() == 404) {
                log.info("File '{}' already deleted before DELETE request.", slotUuid);
                return;
            }
            log.error("Failed to delete file '{}' from S3 storage.", slotUuid, throwable);
        } catch (Exception ex) {
            log.error("Unexpected error in S3 DELETE callback for file '{}'. Space accounting may be inaccurate until restart.", slotUuid, ex);
        }
    }

    @Override
    public InputStream getFile(String fileName, String storageSlotUuid) {
        // storageSlotUuid is not used; the object key is fileName.
        log.debug("Loading '{}' from S3 storage (streaming)", fileName);
        try {
            // join waits only until the response starts and the blocking stream is ready, not for
            // the whole body to download.
            CompletableFuture<? extends InputStream> future = s3Client.getObject(
                GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(fileName)
                    .sseCustomerKey(sseKey)
                    .sseCustomerAlgorithm(SSE_ALGORITHM)
                    .sseCustomerKeyMD5(sseKeyMd5)
                    .build(),
                AsyncResponseTransformer.toBlockingInputStream()
            );

            // The returned InputStream streams bytes directly from S3; the caller closes it.
            return future.join();
        } catch (CompletionException e) {
            // A CompletionException without a cause is wrapped itself; for S3 errors the status is
            // appended, e.g. "Failed to initiate S3 download for 'x' (status=404)".
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String message = "Failed to initiate S3 download for '" + fileName + "'";
            if (cause instanceof S3Exception s3Ex) {
                message += " (status=" + s3Ex.statusCode() + ")";
            }
            throw new UncheckedIOException(message, new IOException(cause));
        }
    }

    @Override
    public InputStream getFile(String fileName, String storageSlotUuid, long offsetInByte, long lengthInByte) {
        try {
            // storageSlotUuid is not used here either. Example: offset 100 and length 50 request
            // bytes=100-149, which is exactly 50 bytes.
            CompletableFuture<? extends InputStream> future = s3Client.getObject(
                GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(fileName)
                    // HTTP Range: start..end inclusive; derive `end` from the requested length.
                    .range("bytes=%d-%d".formatted(offsetInByte, offsetInByte + lengthInByte - 1))
                    .sseCustomerKey(sseKey)
                    .sseCustomerAlgorithm(SSE_ALGORITHM)
                    .sseCustomerKeyMD5(sseKeyMd5)
                    .build(),
                AsyncResponseTransformer.toBlockingInputStream()
            );
            return future.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String message = "Failed to initiate ranged S3 download for '" + fileName + "'";
            if (cause instanceof S3Exception s3Ex) {
                message += " (status=" + s3Ex.statusCode() + ")";
            }
            throw new UncheckedIOException(message, new IOException(cause));
        }
    }

    @Override
    public void putFile(String slotUuid, InputStream inputStream, long contentLength) throws IOException {
        log.debug("Uploading file '{}' to S3 storage via TransferManager (size={} bytes)", slotUuid, contentLength);

        try (InputStream in = inputStream) {
            UploadRequest uploadRequest = UploadRequest.builder()
                .putObjectRequest(req -> req
                    .bucket(bucketName)
                    .key(slotUuid)
                    .contentLength(contentLength)
                    .sseCustomerKey(sseKey)
                    .sseCustomerAlgorithm(SSE_ALGORITHM)
                    .sseCustomerKeyMD5(sseKeyMd5))
                .requestBody(AsyncRequestBody.fromInputStream(in, contentLength, executorService))
                .build();

            // join blocks until the whole object is stored; only then is contentLength added to
            // used space, so a failed upload changes nothing.
            transferManager.upload(uploadRequest)
                .completionFuture()
                .join();
            addUsedSpace(BigInteger.valueOf(contentLength));
            log.debug("Written #{} bytes of '{}' to S3 storage via TransferManager", contentLength, slotUuid);
        } catch (Exception e) {
            // join throws CompletionException, so the useful error is its cause: an IOException
            // from reading the stream is rethrown as is, an S3 error becomes an IOException
            // carrying status, error code and message, and anything else is wrapped with its cause
            // when one exists.
            Throwable cause = e.getCause();
            if (cause instanceof IOException io) {
                throw io;
            }
            if (cause instanceof S3Exception s3Ex && s3Ex.awsErrorDetails() != null) {
                String errorCode = s3Ex.awsErrorDetails().errorCode();
                String errorMessage = s3Ex.awsErrorDetails().errorMessage();
                throw new IOException(
                    "Failed to upload object to S3 (status=" + s3Ex.statusCode()
                        + ", errorCode=" + errorCode
                        + ", reason=" + errorMessage + "): " + slotUuid,
                    s3Ex
                );
            }
            throw new IOException("Failed to upload object to S3: " + slotUuid,
                cause != null ? cause : e);
        }
    }

    /**
     * Starts an upload under the SSE-C key; the returned upload id must be passed to every later
     * uploadPart, listUploadParts, complete or abort call for this key. Failures surface as
     * CompletionException from join.
     */
    @Override
    public String beginMultipartUpload(String key) {
        return s3Client.createMultipartUpload(CreateMultipartUploadRequest.builder()
            .bucket(bucketName)
            .key(key)
            .sseCustomerKey(sseKey)
            .sseCustomerAlgorithm(SSE_ALGORITHM)
            .sseCustomerKeyMD5(sseKeyMd5)
            .build())
            .join()
            .uploadId();
    }

    @Override
    public String uploadPart(String key, String uploadId, int partNumber, InputStream data, long length) {
        // SDK retries are disabled for this request via the NO_RETRY plugin.
        try (InputStream in = data) {
            return s3Client.uploadPart(
                UploadPartRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .uploadId(uploadId)
                    .partNumber(partNumber)
                    .contentLength(length)
                    .sseCustomerKey(sseKey)
                    .sseCustomerAlgorithm(SSE_ALGORITHM)
                    .sseCustomerKeyMD5(sseKeyMd5)
                    .overrideConfiguration(o -> o.addPlugin(NO_RETRY))
                    .build(),
                AsyncRequestBody.fromInputStream(in, length, executorService))
                .join()
                .eTag();
        } catch (IOException e) {
            // Upload failures arrive from join as unchecked CompletionException, so the
            // IOException caught here comes from closing the stream.
            throw new UncheckedIOException("Failed to stream part " + partNumber + " of " + key, e);
        }
    }

    @Override
    public void completeMultipartUpload(String key, String uploadId, List<UploadPart> ordered) {
        // Parts are passed through in the given order with the ETags from uploadPart; S3 expects
        // ascending part numbers, and this method does not sort them.
        List<CompletedPart> completed = ordered.stream()
            .map(p -> CompletedPart.builder().partNumber(p.partNumber()).eTag(p.eTag()).build())
            .toList();

        // After join the object exists, so the following HEAD through getFileSize returns its
        // final size; parts never count toward used space before completion.
        s3Client.completeMultipartUpload(CompleteMultipartUploadRequest.builder()
            .bucket(bucketName)
            .key(key)
            .uploadId(uploadId)
            .multipartUpload(CompletedMultipartUpload.builder().parts(completed).build())
            .build())
            .join();

        // The object only exists (and has a size) once the multipart upload has been completed.
        addUsedSpace(BigInteger.valueOf(getFileSize(key)));
    }

    @Override
    public void abortMultipartUpload(String key, String uploadId) {
        try {
            // Only CompletionException is caught, and it is logged at info, so this method never
            // reports a failed abort to its caller.
            s3Client.abortMultipartUpload(AbortMultipartUploadRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId)
                .build())
                .join();
        } catch (CompletionException e) {
            // Best-effort abort: a failure (e.g. the upload is already gone server-side) is only logged.
            log.info("Abort of multipart upload '{}' for '{}' failed (already gone?)", uploadId, key, e);
        }
    }

    @Override
    public List<UploadPart> listUploadParts(String key, String uploadId) {
        List<UploadPart> parts = new ArrayList<>();
        // null on the first request so no marker is sent.
        Integer partNumberMarker = null;
        do {
            ListPartsRequest.Builder req = ListPartsRequest.builder()
                .bucket(bucketName)
                .key(key)
                .uploadId(uploadId);
            if (partNumberMarker != null) {
                req.partNumberMarker(partNumberMarker);
            }

            // The part list and its order come from S3 alone; duplicates are not filtered.
            ListPartsResponse part = s3Client.listParts(req.build()).join();

            for (Part next : part.parts()) {
                parts.add(new UploadPart(next.partNumber(), next.eTag()));
            }

            // Only carry the marker forward while the listing is truncated, so an
            // untruncated response exits the loop even if next_part_number_marker is set.
            partNumberMarker = Boolean.TRUE.equals(part.isTruncated()) ? part.nextPartNumberMarker() : null;
        } while (partNumberMarker != null);
        return parts;
    }

    @Override
    public String[] getFileNames(String fileNamePattern) {
        Set<String> filesByMatcher = getFilesByMatcher(fileNamePattern);
        return Arrays.copyOf(filesByMatcher.toArray(), filesByMatcher.size(), String[].class);
    }

    @Override
    public Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore) {
        final String suffix = ".bin";
        final LinkedHashSet<String> slotUuids = new LinkedHashSet<>();
        String continuationToken = null;
        do {
            ListObjectsV2Request.Builder req = ListObjectsV2Request.builder()
                .bucket(bucketName);
            if (continuationToken != null) {
                req.continuationToken(continuationToken);
            }
            ListObjectsV2Response resp = s3Client.listObjectsV2(req.build()).join();
            resp.contents().stream()
                .filter(o -> o.key().endsWith(suffix))
                .filter(o -> o.lastModified().isBefore(lastModifiedBefore))
                .map(o -> o.key().substring(0, o.key().length() - suffix.length()))
                .forEach(slotUuids::add);
            // A null continuation token marks the last page and ends the loop.
            continuationToken = resp.nextContinuationToken();
        } while (continuationToken != null);
        return slotUuids;
    }

    /**
     * Lists every object in the bucket and filters on the client, so the cost grows with bucket
     * size rather than with the number of matches; each key must match the whole regex.
     */
    private Set<String> getFilesByMatcher(String pattern) {
        String regex = createRegexForMatcher(pattern);

        Set<String> files = new HashSet<>();
        String continuationToken = null;
        do {
            ListObjectsV2Request.Builder req = ListObjectsV2Request.builder()
                .bucket(bucketName);
            if (continuationToken != null) {
                req.continuationToken(continuationToken);
            }
            ListObjectsV2Response resp = s3Client.listObjectsV2(req.build()).join();
            files.addAll(resp.contents().stream()
                .map(S3Object::key)
                .filter(key -> key.matches(regex))
                .collect(Collectors.toSet()));
            continuationToken = resp.nextContinuationToken();
        } while (continuationToken != null);
        return files;
    }

    @NotNull
    private static String createRegexForMatcher(String matcher) {
        return ("\\Q" + matcher + "\\E").replace("*", "\\E.*\\Q");
    }

    @Override
    public long getUsedSpace() {
        return currentUsedSpace.get().longValue();
    }

    @Override
    public String getTemporaryBinaryName(String binaryName) {
        return binaryName;
    }

    /**
     * HEAD first, and only a definite 404 leads to creation; any other failure, for instance a
     * 403, aborts construction with IllegalStateException, as does a failed create.
     */
    private void createBucket() {
        try {
            s3Client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build()).join();
            log.info("Bucket '{}' already exists", bucketName);
        } catch (CompletionException e) {
            Throwable cause = unwrap(e);
            if (!isS3NotFound(cause)) {
                log.error("Unable to check S3 bucket '{}'", bucketName, cause);
                throw new IllegalStateException("Unable to check S3 bucket: " + bucketName, cause);
            }
            try {
                // Only the definitive "bucket missing" signal reaches CreateBucket.
                log.info("Bucket '{}' confirmed missing (404) — creating it", bucketName);
                s3Client.createBucket(CreateBucketRequest.builder().bucket(bucketName).build()).join();
            } catch (CompletionException ce) {
                Throwable cCause = unwrap(ce);
                log.error("Unable to create bucket '{}'", bucketName, cCause);
                throw new IllegalStateException("Unable to create bucket: " + bucketName, cCause);
            }
        }
    }

    /**
     * Idempotently installs a bucket lifecycle rule that aborts incomplete multipart uploads
     * under the empty prefix (whole bucket) after {@code daysAfterInitiation} days. Purely
     * additive: any rule already present is kept, and only a rule whose
     * {@code abortIncompleteMultipartUpload} block is set counts as an existing
     * incomplete-multipart rule. Best-effort: failures are logged and swallowed.
     */
    public void applyAbortIncompleteMultipartUploadLifecycleRule(int daysAfterInitiation) {
        try {
            List<LifecycleRule> existing = loadLifecycleRules();
            // A rule counts when its abort block is set, whatever its prefix, id or status; such a
            // rule is left untouched.
            if (existing.stream().anyMatch(rule -> rule.abortIncompleteMultipartUpload() != null)) {
                log.info("Bucket '{}' already has an AbortIncompleteMultipartUpload lifecycle rule", bucketName);
                return;
            }
            // Existing rules are copied first because a PUT replaces the whole lifecycle
            // configuration, so leaving them out would drop them.
            List<LifecycleRule> rules = new ArrayList<>(existing);
            rules.add(LifecycleRule.builder()
                .id("abort-incomplete-multipart-uploads")
                .filter(LifecycleRuleFilter.builder().prefix("").build())
                .status(ExpirationStatus.ENABLED)
                .abortIncompleteMultipartUpload(b -> b.daysAfterInitiation(daysAfterInitiation))
                .build());
            s3Client.putBucketLifecycleConfiguration(PutBucketLifecycleConfigurationRequest.builder()
                    .bucket(bucketName)
                    .lifecycleConfiguration(BucketLifecycleConfiguration.builder().rules(rules).build())
                    .build())
                .join();
            log.info("Applied AbortIncompleteMultipartUpload lifecycle rule ({} days) to bucket '{}'",
                daysAfterInitiation, bucketName);
        } catch (Exception e) {
            // Best-effort by design: a failure here must never break the caller.
            if (isMinioRejection(e)) {
                // A 400 rejection matched by isMinioRejection is logged at info, and any other
                // failure at warn with only its message.
                log.info("Skipping AbortIncompleteMultipartUpload lifecycle rule for bucket '{}': MinIO does not support it and expires stale multipart uploads itself", bucketName);
            } else {
                log.warn("Could not apply AbortIncompleteMultipartUpload lifecycle rule to bucket '{}': {}", bucketName, e.getMessage());
            }
        }
    }

    private List<LifecycleRule> loadLifecycleRules() {
        // A bucket with no lifecycle configuration answers 404, which is read as an empty rule
        // list; any other error is rethrown to the caller's catch.
        try {
            return s3Client.getBucketLifecycleConfiguration(GetBucketLifecycleConfigurationRequest.builder()
                    .bucket(bucketName)
                    .build())
                .join()
                .rules();
        } catch (CompletionException e) {
            if (isS3NotFound(unwrap(e))) {
                return List.of();
            }
            throw e;
        }
    }

    private void logFileNotFound(String slotUuid) {
        log.info("File '{}' does not exist in storage.", slotUuid);
    }

    /**
     * Falls back to the wrapper itself when there is no cause, so callers always get a non-null
     * Throwable to test.
     */
    private static Throwable unwrap(CompletionException e) {
        Throwable cause = e.getCause();
        return cause != null ? cause : e;
    }

    /**
     * Only HTTP 404 means "not on storage"; any other S3 error (e.g. 403 or 5xx) must not be
     * read as a missing object.
     */
    private static boolean isS3NotFound(Throwable cause) {
        return cause instanceof S3Exception s3Ex && s3Ex.statusCode() == 404;
    }

    /**
     * Whether the exception is a 400 rejection from a server whose {@code Server} header
     * contains "MinIO".
     */
    static boolean isMinioRejection(Exception e) {
        // Accepts either a wrapped or a bare exception; every step of the chain is null-checked,
        // so a response without error details or without a Server header yields false instead of
        // throwing.
        Throwable cause = (e instanceof CompletionException ce) ? unwrap(ce) : e;
        return cause instanceof S3Exception s3Ex
                && s3Ex.statusCode() == 400
                && s3Ex.awsErrorDetails() != null
                && s3Ex.awsErrorDetails().sdkHttpResponse() != null
                && s3Ex.awsErrorDetails().sdkHttpResponse()
                .firstMatchingHeader("Server")
                .map(server -> server.contains("MinIO"))
                .orElse(false);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(final boolean locked) {
        // Only stores the flag; no method in this class consults it.
        this.locked = locked;
    }

    @Override
    public void setGlobalQuota(final Quota globalQuota) {
        // Stored and returned as is; no method in this class checks usage against it.
        this.quota = globalQuota;
    }

    @Override
    public Quota getGlobalQuota() {
        return quota;
    }
}
