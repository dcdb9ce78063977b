/*
 * Manages storage slots over an ordered list of backends held in a copy-on-write list, so removing
 * the disk storage after a migration does not disturb iterations that are already running. A plain
 * upload streams into the first backend's temporary object while an MD5 fingerprint is computed;
 * that object is then copied into each other backend, and commit renames the temporary objects to
 * "<uuid>.bin" everywhere. Reads prefer a memory or disk backend, check that the binary exists,
 * and reopen a broken storage stream from the first byte not yet written. Multipart uploads target
 * the first non-disk backend and copy the finished object to the rest.
 */
package com.dravanix.server.manager.storage;

import com.dravanix.io.FingerprintInputStream;
import com.dravanix.server.manager.quota.Quota;
import com.dravanix.storage.DiskStorage;
import com.dravanix.storage.IStorage;
import com.dravanix.storage.MemoryStorage;
import com.dravanix.storage.exception.StorageAllocationException;
import com.dravanix.storage.exception.StorageClientDisconnectedException;
import com.dravanix.storage.exception.StorageCommitException;
import com.dravanix.storage.exception.StorageDeleteException;
import com.dravanix.storage.exception.StorageReadException;
import com.dravanix.storage.exception.StorageWriteException;
import com.dravanix.util.Assert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;

@Log4j2
public class StorageManager implements IStorageManager {
    private static final String STORAGE_UUID_NOT_NULL = "Storage slot uuid may not be null or empty!";
    // Breaks in a row without progress before a storage stream is given up. A resume that gains any bytes
    // resets the streak.
    private static final int MAX_STORAGE_BREAKS_WITHOUT_PROGRESS = 3;

    /**
     * Backends in order. Index 0 receives plain writes and the quota check that has no explicit
     * storage, so the list must not be empty.
     */
    private final CopyOnWriteArrayList<IStorage> storages;
    /**
     * Exposed only through the generated getter and setter; the manager itself never reads this
     * flag.
     */
    @Getter
    @Setter
    private boolean storageQuotaDirty;

    /**
     * Copies the given list, so later changes to the caller's list do not reach the manager.
     */
    public StorageManager(List<IStorage> storages) {
        this.storages = new CopyOnWriteArrayList<>(storages);
    }

    public UUID allocate(long length) throws StorageAllocationException {
        UUID uuid = UUID.randomUUID();
        allocate(uuid, length);
        return uuid;
    }

    /**
     * Checks each backend in list order and stops at the first failure: a locked backend, an
     * existing binary or temporary object for the slot, or a quota that would be exceeded. No
     * space is recorded by this method.
     */
    public void allocate(UUID storageSlot, long length) throws StorageAllocationException {
        for (IStorage storage : storages) {
            log.debug("Allocating '{} bytes' in storage", length);
            if (storage.isLocked()) {
                throw new StorageAllocationException(StorageAllocationException.Reason.STORAGE_LOCKED, "Cannot allocate space: Storage is locked!");
            } else {
                if (checkFileExistsForAllocation(storage, storageSlot.toString())) {
                    throw new StorageAllocationException(StorageAllocationException.Reason.SLOT_ALREADY_EXISTS, "Cannot allocate space: storage slot already exists!");
                }
                checkStorageQuota(length, storage);
            }
        }
    }

    // Checks the binary and, when its name differs, the temporary binary. A failed check aborts the allocation.
    private boolean checkFileExistsForAllocation(IStorage storage, String storageSlotUuid) throws StorageAllocationException {
        String binaryName = getBinaryName(storageSlotUuid);
        try {
            if (storage.checkFileExists(binaryName)) {
                return true;
            }
            String temporaryBinaryName = storage.getTemporaryBinaryName(binaryName);
            // When the backend uses one name for both temporary and committed objects, a second
            // lookup would only repeat the first, so it is skipped.
            if (binaryName.equals(temporaryBinaryName)) {
                return false;
            }
            return storage.checkFileExists(temporaryBinaryName);
        } catch (UncheckedIOException ioException) {
            throw new StorageAllocationException(StorageAllocationException.Reason.SLOT_CHECK_FAILED,
                "Cannot allocate space: failed to check for an existing storage slot!", ioException);
        }
    }

    private void checkLocked(IStorage storage) throws StorageReadException {
        if (storage.isLocked()) {
            throw new StorageReadException("Cannot read space: Storage is locked!");
        }
    }

    /**
     * Checks only the first backend; the quotas of the other backends are not consulted.
     */
    public void checkStorageQuota(long length) throws StorageAllocationException {
        checkStorageQuota(length, storages.get(0));
    }

    public void checkStorageQuota(long length, IStorage storage) throws StorageAllocationException {
        log.debug("Verifying free quota space for new {} bytes", length);
        long totalAmountOfUsedSpace = getTotalAmountOfUsedSpace(storage);
        // The requested length is added to the current usage before the test. For example, 900
        // bytes used plus 200 requested tests 1100 bytes against the quota.
        if (storage.getGlobalQuota().willQuotaBeExceeded(totalAmountOfUsedSpace + length)) {
            log.warn("Storage quota exceeded: requested {} bytes, used {} bytes, quota {} bytes",
                length, totalAmountOfUsedSpace, storage.getGlobalQuota().getQuotaAsBytes());
            // The exception carries the quota and the used byte count, so callers can report both.
            throw new StorageAllocationException(StorageAllocationException.Reason.QUOTA_EXCEEDED,
                "Could not allocate " + length + " bytes from storage (used: " + totalAmountOfUsedSpace + " bytes): This would exceed the quota (" +
                    storage.getGlobalQuota().getQuotaAsBytes() + " bytes)." ,
                storage.getGlobalQuota().getQuotaAsBytes(), totalAmountOfUsedSpace);
        }
    }

    /**
     * Every backend must end up with a binary object for the slot. A locked backend or missing
     * content stops the loop, and backends handled earlier stay committed.
     */
    public void commit(String storageSlotUuid) throws StorageCommitException {
        Assert.notNullOrEmpty(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        String binaryName = getBinaryName(storageSlotUuid);
        for (IStorage storage : storages) {
            if (storage.isLocked()) {
                throw new StorageCommitException("Cannot commit space: Storage is locked!");
            }
            // The temporary object is only renamed when its name differs from the binary name and it exists;
            // otherwise the binary itself must already exist.
            String temporaryBinaryName = storage.getTemporaryBinaryName(binaryName);
            if (!temporaryBinaryName.equals(binaryName) && storage.checkFileExists(temporaryBinaryName)) {
                try {
                    storage.moveFile(temporaryBinaryName, binaryName);
                } catch (StorageWriteException e) {
                    throw new StorageCommitException("Could not commit storage slot [" + storageSlotUuid + "]!", e);
                }
            } else if (!storage.checkFileExists(binaryName)) {
                throw new StorageCommitException("Cannot commit storage slot [" + storageSlotUuid + "]: no uploaded content found!");
            }
            log.info("Committed storage slot [{}] successfully.", storageSlotUuid);
        }
    }

    /**
     * A slot that is missing on every backend is not an error. A locked backend stops the loop,
     * and earlier backends may already be cleared.
     */
    public void delete(String storageSlotUuid) throws StorageDeleteException {
        Assert.notNull(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        for (IStorage storage : storages) {
            if (storage.isLocked()) {
                throw new StorageDeleteException("Cannot delete space: Storage is locked!");
            }
            try {
                deleteBinFile(getBinaryName(storageSlotUuid), storage);
            } catch (UncheckedIOException ioException) {
                throw new StorageDeleteException("Cannot delete storage slot [" + storageSlotUuid + "]: failed to check file existence!", ioException);
            }
        }
    }

    // Falls back to the file name with the temporary suffix when the binary does not exist.
    private void deleteBinFile(String binFileName, IStorage storage) {
        if (!storage.checkFileExists(binFileName)) {
            // This name is built here, not through getTemporaryBinaryName. For example, "abc.bin"
            // becomes "abc.bin.tmp".
            binFileName = getFileName(binFileName, SUFFIX_TMP);
        }
        if (storage.checkFileExists(binFileName)) {
            storage.deleteFileByName(binFileName);
        }
    }

    private String doWrite(String storageSlotUuid, long contentLength, IStorage storage, InputStream stream) throws IOException {
        try {
            // A locked backend closes the caller's stream and surfaces as IllegalStateException,
            // because this path declares only IOException.
            ensureStorageNotLocked(stream, storage);
        } catch (StorageWriteException e) {
            throw new IllegalStateException(e);
        }
        String temporaryBinaryName = getTemporaryBinaryName(storageSlotUuid, storage);
        log.debug("Creating {} fingerprint stream", "MD5");
        try (FingerprintInputStream fingerprintInputStream = new FingerprintInputStream(stream, "MD5")) {
            storage.putFile(temporaryBinaryName, fingerprintInputStream, contentLength);
            // The digest is read only after putFile returns, so it covers the bytes the first
            // backend consumed.
            return fingerprintInputStream.getHashString();
        }
    }

    private void ensureStorageNotLocked(InputStream inputStream, IStorage storage) throws StorageWriteException {
        if (storage.isLocked()) {
            // Closes the stream before throwing, so a rejected upload does not leave the caller's
            // input open. A failed close is only logged, and the lock error is still thrown.
            try {
                inputStream.close();
            } catch (IOException ioe) {
                log.warn("Can't close input stream", ioe);
            }
            throw new StorageWriteException("Cannot write space: Storage is locked!");
        }
    }

    public Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore) {
        // Merges slot ids from all backends; the LinkedHashSet drops ids found on several backends
        // and keeps the order in which they were first seen.
        return storages.stream()
            .flatMap(storage -> storage.findAllStorageSlotUuids(lastModifiedBefore).stream())
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private String getBinaryName(String uuid) {
        return getFileName(uuid, SUFFIX_BIN);
    }

    // Joins uuid and suffix with a dot and collapses repeated dots.
    protected String getFileName(String uuid, String suffix) {
        // For example, ("abc", "bin") gives "abc.bin", and ("abc.", ".tmp") gives "abc...tmp",
        // which collapses to "abc.tmp". Dots repeated inside the uuid collapse as well.
        return "%s.%s".formatted(uuid, suffix).replaceAll("[.]+", ".");
    }

    public InputStream getInputStreamForStorageSlot(String storageSlotUuid) throws IOException {
        Assert.notNull(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        // Prefers a memory or disk backend and otherwise takes the first one. If several backends
        // match, findAny may return any of them.
        IStorage storage = storages.stream().filter(candidate -> (candidate instanceof MemoryStorage) || (candidate instanceof DiskStorage)).findAny()
            .orElse(storages.getFirst());
        if (storage.isLocked()) {
            throw new StorageReadException("Cannot read space: Storage is locked!");
        }
        String binaryName = getBinaryName(storageSlotUuid);
        try {
            InputStream file = storage.getFile(binaryName, storageSlotUuid);
            // Unlike read, no existence check comes first here; a missing binary is detected from
            // the null stream.
            if (file == null) {
                throw new StorageReadException("Cannot read from storage slot [" + storageSlotUuid + "]: Slot is not committed. It must be committed before reading can start!");
            }
            return file;
        } catch (UncheckedIOException ioException) {
            throw new StorageReadException("Could not read from storage slot [" + storageSlotUuid + "]: failed to load content of [" + binaryName + "]!", ioException);
        }
    }

    private String getTemporaryBinaryName(String uuid, IStorage storage) {
        return storage.getTemporaryBinaryName(getBinaryName(uuid));
    }

    public long getTotalAmountOfUsedSpace(IStorage storage) {
        // Nothing is cached, so every quota check asks the backend for its usage again.
        return storage.getUsedSpace();
    }

    public void read(String storageSlotUuid, OutputStream outputStream) throws StorageReadException, StorageClientDisconnectedException {
        Assert.notNull(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        Assert.notNull(outputStream, "Output stream may not be null!");
        IStorage storage = readStorage();
        checkLocked(storage);
        // Reads the whole binary through the resuming copy, so short breaks in the storage stream
        // are survived.
        writeFileToOutputStream(getBinaryName(storageSlotUuid), storageSlotUuid, outputStream, storage);
    }

    public void readRange(String storageSlotUuid, long offsetInByte, long lengthInByte, OutputStream outputStream) throws StorageReadException, StorageClientDisconnectedException {
        Assert.notNull(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        Assert.notNull(outputStream, "Output stream may not be null!");
        IStorage storage = readStorage();
        checkLocked(storage);
        String binaryName = getBinaryName(storageSlotUuid);
        ensureSlotFileExists(binaryName, storageSlotUuid, storage);
        // The range goes straight to the backend without resume logic, so a broken storage stream
        // fails the request.
        try (InputStream inputStream = storage.getFile(binaryName, storageSlotUuid, offsetInByte, lengthInByte)) {
            IOUtils.copy(inputStream, outputStream);
        } catch (Exception e) {
            // Client disconnects get their own exception type, so callers can tell them apart from
            // storage failures.
            if (isClientDisconnect(e)) {
                log.info("Client disconnected while reading storage slot [{}]", storageSlotUuid);
                throw new StorageClientDisconnectedException("Client disconnected while reading storage slot [" + storageSlotUuid + "]!", e);
            }
            log.error("Error from IOUtils.copy: ", e);
            throw new StorageReadException("Could not create input stream for storage slot [" + storageSlotUuid + "]!", e);
        }
    }

    private IStorage readStorage() {
        return storages.stream()
            .filter(storage -> storage instanceof MemoryStorage || storage instanceof DiskStorage)
            .findAny()
            .orElse(storages.getFirst());
    }

    public void removeDiskStorageAfterSuccessfulMigration() {
        log.debug("DiskStorage removed after successful migration");
        // Removal from the copy-on-write list is atomic. Afterwards, reads fall back to a memory
        // backend or to the first remaining one.
        storages.removeIf(DiskStorage.class::isInstance);
    }

    public void setGlobalQuota(Quota quota) {
        // Every backend gets the same Quota object and tests it against its own used space.
        storages.forEach(storage -> storage.setGlobalQuota(quota));
    }

    public String write(String storageSlotUuid, long contentLength, InputStream input) throws IOException {
        Assert.notNullOrEmpty(storageSlotUuid, STORAGE_UUID_NOT_NULL);
        log.debug("Writing storage slot [{}]", storageSlotUuid);
        // Only the first backend reads the client stream; the others are filled from its temporary
        // object, so the client input is consumed once.
        IStorage first = storages.getFirst();
        String checksum;
        // The try block closes the client input even when doWrite throws, before any copying
        // starts.
        try (InputStream stream = input) {
            checksum = doWrite(storageSlotUuid, contentLength, first, input);
        }
        for (IStorage storage : storages) {
            if (storage != first) {
                // If a copy fails, the temporary objects already written stay in place until
                // commit or delete.
                copyTemporaryObject(storageSlotUuid, contentLength, first, storage);
            }
        }
        return checksum;
    }

    // Copies the temporary object written to the first storage into another backend's temporary name.
    private void copyTemporaryObject(String storageSlotUuid, long contentLength, IStorage source, IStorage target) throws IOException {
        // The temporary name is resolved separately for source and target, because each backend
        // supplies its own temporary name.
        try (InputStream file = source.getFile(getTemporaryBinaryName(storageSlotUuid, source), storageSlotUuid)) {
            target.putFile(getTemporaryBinaryName(storageSlotUuid, target), file, contentLength);
        }
    }

    private void writeFileToOutputStream(String fileName, String storageSlotUuid, OutputStream outputStream, IStorage storage) throws StorageReadException, StorageClientDisconnectedException {
        // Checking existence first gives a missing slot a clear "not found" read error instead of
        // a failure inside the copy loop.
        ensureSlotFileExists(fileName, storageSlotUuid, storage);
        try {
            copyResumingBrokenStorageStreams(fileName, storageSlotUuid, outputStream, storage);
        } catch (Exception e) {
            if (isClientDisconnect(e)) {
                log.info("Client disconnected while reading storage slot [{}]", storageSlotUuid);
                throw new StorageClientDisconnectedException("Client disconnected while reading storage slot [" + storageSlotUuid + "]!", e);
            }
            log.error("Could not read storage slot [{}]", storageSlotUuid, e);
            throw new StorageReadException("Could not create input stream for storage slot [" + storageSlotUuid + "]!", e);
        }
    }

    // Copies the file to the output stream; when the storage stream breaks, the remainder is reopened from
    // the first byte not yet written.
    private static void copyResumingBrokenStorageStreams(String fileName, String storageSlotUuid, OutputStream outputStream, IStorage storage) throws IOException {
        byte[] buffer = new byte[8192];
        long totalLength = 0L;
        long lastProgressLength = 0L;
        int breaksSinceProgress = 0;
        // If this returns null, the first pass of the loop opens the object through openRemainder
        // at offset 0.
        InputStream inputStream = storage.getFile(fileName, storageSlotUuid);
        try {
            while (true) {
                int length;
                try {
                    if (inputStream == null) {
                        inputStream = openRemainder(fileName, storageSlotUuid, storage, totalLength);
                    }
                    length = inputStream.read(buffer);
                } catch (IOException | RuntimeException e) {
                    // Progress since the last break resets the streak to 1; otherwise the streak
                    // grows. Breaks at 0, 0, 0 and 0 bytes count 1, 2, 3 and 4, and the fourth is
                    // rethrown. Breaks at 100, 100 and 500 bytes count 1, 2 and 1.
                    breaksSinceProgress = totalLength > lastProgressLength ? 1 : breaksSinceProgress + 1;
                    if (breaksSinceProgress > MAX_STORAGE_BREAKS_WITHOUT_PROGRESS) {
                        throw e;
                    }
                    log.warn("Storage stream of slot [{}] broke after {} bytes, resuming", storageSlotUuid, totalLength, e);
                    // Remembering the offset and clearing the stream makes the next pass reopen
                    // the object from totalLength.
                    lastProgressLength = totalLength;
                    IOUtils.closeQuietly(inputStream);
                    inputStream = null;
                    continue;
                }
                if (length == -1) {
                    return;
                }
                // Bytes are counted only after the write succeeds. An exception from the output
                // stream is not caught here and ends the copy.
                outputStream.write(buffer, 0, length);
                totalLength += length;
            }
        } finally {
            // Closes whichever stream is open at the end, whether the copy succeeded or failed.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * For a 1000 byte object broken after 600 bytes, this opens offset 600 with length 400. If all
     * 1000 bytes were already written, an empty stream ends the copy at once. A size of zero, or
     * one below the count already written, throws, and that counts as another break.
     */
    private static InputStream openRemainder(String fileName, String storageSlotUuid, IStorage storage, long written) throws IOException {
        long fileSize = storage.getFileSize(fileName);
        if (fileSize > 0 && fileSize == written) {
            return InputStream.nullInputStream();
        }
        if (fileSize <= written) {
            throw new IOException("Storage object of slot [" + storageSlotUuid + "] is missing or shorter than the "
                + written + " bytes already written");
        }
        return storage.getFile(fileName, storageSlotUuid, written, fileSize - written);
    }

    // A client disconnect shows up as Tomcat's ClientAbortException or Spring's AsyncRequestNotUsableException
    // somewhere in the cause chain.
    private static boolean isClientDisconnect(Throwable e) {
        // indexOfType also matches subclasses anywhere in the cause chain.
        return ExceptionUtils.indexOfType(e, ClientAbortException.class) >= 0
            || ExceptionUtils.indexOfType(e, AsyncRequestNotUsableException.class) >= 0;
    }

    // A failed existence check is reported as a read failure, distinct from a missing file.
    private static void ensureSlotFileExists(String fileName, String storageSlotUuid, IStorage storage) throws StorageReadException {
        boolean checkFileExists;
        try {
            checkFileExists = storage.checkFileExists(fileName);
        } catch (UncheckedIOException ioException) {
            throw new StorageReadException("Could not read from storage slot [" + storageSlotUuid + "]: failed to check existence of [" + fileName + "]!", ioException);
        }
        if (!checkFileExists) {
            throw new StorageReadException("Could not read from storage slot [" + storageSlotUuid + "]: Slot file [" + fileName + "] not found! Maybe the storage slot uuid is wrong?");
        }
    }

    // Multipart uploads run against the first storage that is not a DiskStorage (or the first storage if
    // there is none) and are replicated to the remaining backends afterwards.

    private IStorage getMultipartStorage() {
        return getMultipartStorage(storages);
    }

    /**
     * Takes the list as a parameter, so callers can choose the backend from a snapshot that they
     * also use for replication.
     */
    private static IStorage getMultipartStorage(List<IStorage> currentStorages) {
        return currentStorages.stream()
            .filter(storage -> !(storage instanceof DiskStorage))
            .findFirst()
            .orElse(currentStorages.getFirst());
    }

    public String beginMultipartUpload(UUID storageSlot) {
        // Parts are addressed by the binary name directly, so no temporary object or commit is
        // involved.
        return getMultipartStorage().beginMultipartUpload(getBinaryName(storageSlot.toString()));
    }

    public String uploadPart(UUID storageSlot, String uploadId, int partNumber, InputStream body, long size) {
        return getMultipartStorage().uploadPart(getBinaryName(storageSlot.toString()), uploadId, partNumber, body, size);
    }

    public void completeMultipartUpload(UUID storageSlot, String uploadId, long totalSizeInByte, List<IStorage.UploadPart> orderedParts) {
        String slotUuid = storageSlot.toString();
        String binaryName = getBinaryName(slotUuid);
        // The snapshot keeps the source and the replication targets consistent if the disk storage
        // is removed during the call.
        List<IStorage> currentStorages = List.copyOf(storages);
        IStorage multipartStorage = getMultipartStorage(currentStorages);
        // Completing is skipped when the object already exists.
        if (!multipartStorage.checkFileExists(binaryName)) {
            StopWatch stopWatch = StopWatch.createStarted();
            multipartStorage.completeMultipartUpload(binaryName, uploadId, orderedParts);
            log.info("Completed multipart upload of [{}] ({} byte) in {}", slotUuid, totalSizeInByte, stopWatch);
        }
        // Replication runs even when completion was skipped, so a retry after a failed copy still
        // fills the remaining backends.
        replicate(binaryName, slotUuid, totalSizeInByte, currentStorages, multipartStorage);
    }

    /**
     * Zero-byte counterpart of completeMultipartUpload: it writes an empty object unless one
     * exists, then replicates it.
     */
    public void putEmptyObject(UUID storageSlot) {
        String slotUuid = storageSlot.toString();
        String binaryName = getBinaryName(slotUuid);
        List<IStorage> currentStorages = List.copyOf(storages);
        IStorage multipartStorage = getMultipartStorage(currentStorages);
        if (!multipartStorage.checkFileExists(binaryName)) {
            try {
                multipartStorage.putFile(binaryName, InputStream.nullInputStream(), 0);
            } catch (IOException ioException) {
                // Wrapped as unchecked because the interface method declares no checked
                // exceptions.
                throw new UncheckedIOException("Failed to write empty object " + binaryName, ioException);
            }
        }
        replicate(binaryName, slotUuid, 0, currentStorages, multipartStorage);
    }

    // Copies the object from the multipart storage into the remaining backends under the binary name.
    private void replicate(String binName, String slotUuid, long totalSizeInByte, List<IStorage> currentStorages, IStorage multipartStorage) {
        for (IStorage storage : currentStorages) {
            // Comparing references leaves out only the source backend itself.
            if (storage != multipartStorage) {
                copyToStorage(binName, slotUuid, totalSizeInByte, multipartStorage, storage);
            }
        }
    }

    private void copyToStorage(String binName, String slotUuid, long totalSizeInByte, IStorage source, IStorage target) {
        try (InputStream file = source.getFile(binName, slotUuid)) {
            // The total size is passed on as the content length for every target.
            target.putFile(binName, file, totalSizeInByte);
        } catch (IOException ioException) {
            throw new UncheckedIOException("Failed to replicate assembled object " + binName, ioException);
        }
    }

    public void abortMultipartUpload(UUID storageSlot, String uploadId) {
        // A null upload id skips the abort on the backend, but the slot object is still deleted.
        if (uploadId != null) {
            getMultipartStorage().abortMultipartUpload(getBinaryName(storageSlot.toString()), uploadId);
        }
        // Also releases an object that already exists for the slot; a failed delete is logged and
        // left to the orphaned-slot cleanup.
        try {
            delete(storageSlot.toString());
        } catch (StorageDeleteException exception) {
            log.error("Could not release objects of slot {} during abort", storageSlot, exception);
        }
    }

    public List<IStorage.UploadPart> listUploadParts(UUID storageSlot, String uploadId) {
        return getMultipartStorage().listUploadParts(getBinaryName(storageSlot.toString()), uploadId);
    }

    public boolean isMultipartUploadCompleted(UUID storageSlot) {
        // Completion is judged only by the binary object in the multipart backend, not by the
        // copies on the other backends.
        return getMultipartStorage().checkFileExists(getBinaryName(storageSlot.toString()));
    }
}
