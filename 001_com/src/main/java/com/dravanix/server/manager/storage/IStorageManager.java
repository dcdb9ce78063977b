/*
 * Declares the storage manager service, which keeps storage slots on one or more IStorage
 * backends. A slot is first allocated under lock, existence and quota checks, then written to a
 * temporary object and committed to its binary name. After that it can be read whole or by byte
 * range, and finally deleted. Multipart uploads are a separate path: their parts go straight to
 * the binary name, and completing the upload takes the place of commit.
 */
package com.dravanix.server.manager.storage;

import com.dravanix.server.manager.quota.Quota;
import com.dravanix.service.IService;
import com.dravanix.storage.IStorage;
import com.dravanix.storage.exception.StorageAllocationException;
import com.dravanix.storage.exception.StorageClientDisconnectedException;
import com.dravanix.storage.exception.StorageCommitException;
import com.dravanix.storage.exception.StorageDeleteException;
import com.dravanix.storage.exception.StorageReadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface IStorageManager extends IService {
    String ID = "storageManager";
    /**
     * Suffixes for slot file names: binaries are named "<uuid>.bin", and delete falls back to
     * "<uuid>.bin.tmp".
     */
    String SUFFIX_TMP = "tmp";
    String SUFFIX_DAT = "dat";
    String SUFFIX_BIN = "bin";

    /**
     * Picks a random UUID and runs the allocation checks for it. Nothing is stored, so the caller
     * writes next.
     */
    UUID allocate(long length) throws StorageAllocationException;

    void allocate(UUID storageSlot, long length) throws StorageAllocationException;

    void checkStorageQuota(long length, IStorage storage) throws StorageAllocationException;

    void checkStorageQuota(long length) throws StorageAllocationException;

    void commit(String storageSlotUuid) throws StorageCommitException;

    void delete(String storageSlotUuid) throws StorageDeleteException;

    Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore);

    InputStream getInputStreamForStorageSlot(String storageSlotUuid) throws IOException;

    long getTotalAmountOfUsedSpace(IStorage storage);

    boolean isStorageQuotaDirty();

    void setStorageQuotaDirty(boolean storageQuotaDirty);

    void read(String storageSlotUuid, OutputStream outputStream) throws StorageReadException, StorageClientDisconnectedException;

    void readRange(String storageSlotUuid, long offsetInByte, long lengthInByte, OutputStream outputStream) throws StorageReadException, StorageClientDisconnectedException;

    void removeDiskStorageAfterSuccessfulMigration();

    void setGlobalQuota(Quota quota);

    /**
     * Returns the MD5 fingerprint string of the streamed content. The slot stays unreadable until
     * commit moves the temporary object to the binary name.
     */
    String write(String storageSlotUuid, long contentLength, InputStream input) throws IOException;

    String beginMultipartUpload(UUID storageSlot);

    String uploadPart(UUID storageSlot, String uploadId, int partNumber, InputStream body, long size);

    /**
     * Assembles the parts under the binary name and copies the result to every other backend, so
     * no commit follows.
     */
    void completeMultipartUpload(UUID storageSlot, String uploadId, long totalSizeInByte, List<IStorage.UploadPart> orderedParts);

    void putEmptyObject(UUID storageSlot);

    void abortMultipartUpload(UUID storageSlot, String uploadId);

    List<IStorage.UploadPart> listUploadParts(UUID storageSlot, String uploadId);

    /**
     * True once the binary object exists in the backend chosen for multipart uploads.
     */
    boolean isMultipartUploadCompleted(UUID storageSlot);
}
