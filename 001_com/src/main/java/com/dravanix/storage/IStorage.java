/*
 * A storage back end that keeps binary objects under string keys: S3 or the local disk. Besides
 * single-request writes it offers multipart uploads driven by the caller (begin, upload parts,
 * then complete or abort). It keeps a running total of the bytes it stores, a lock flag and the
 * quota it is given; whether writes respect the lock and quota is decided by the storage manager
 * in front of it. Failures reading existence or size surface as UncheckedIOException.
 */
package com.dravanix.storage;

import com.dravanix.server.manager.quota.Quota;
import com.dravanix.storage.exception.StorageWriteException;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Set;

public interface IStorage {

    /**
     * One stored part of a multipart upload.
     *
     * @param partNumber the 1-based number of the part
     * @param eTag       the tag the back end returned for the part
     */
    record UploadPart(int partNumber, String eTag) {
    }

    /**
     * Whether the used-space total already covers the objects that existed at startup.
     */
    boolean isUsedSpaceInitialized();

    boolean checkFileExists(String slotUuid);

    void copyFile(String sourceUuid, String targetUuid) throws StorageWriteException;

    /**
     * Renames an object; back ends that cannot rename throw UnsupportedOperationException.
     */
    void moveFile(String sourceUuid, String targetUuid) throws StorageWriteException;

    /**
     * The object's size in bytes, 0 for a missing object.
     */
    long getFileSize(String slotUuid);

    void deleteFileByName(String slotUuid);

    /**
     * Streams the whole object; the caller closes the stream.
     */
    InputStream getFile(String fileName, String storageSlotUuid);

    /**
     * Streams {@code lengthInByte} bytes of the object starting at {@code offsetInByte}.
     */
    InputStream getFile(String fileName, String storageSlotUuid, long offsetInByte, long lengthInByte);

    /**
     * Stores the stream under the key and closes it.
     */
    void putFile(String slotUuid, InputStream inputStream, long contentLength) throws IOException;

    /**
     * @return the upload id to pass to every later call for this upload
     */
    String beginMultipartUpload(String key);

    /**
     * Stores one part and closes its stream.
     *
     * @return the part's tag, needed to complete the upload
     */
    String uploadPart(String key, String uploadId, int partNumber, InputStream data, long length);

    /**
     * Assembles the parts, given in ascending part number, into the object.
     */
    void completeMultipartUpload(String key, String uploadId, List<UploadPart> ordered);

    void abortMultipartUpload(String key, String uploadId);

    List<UploadPart> listUploadParts(String key, String uploadId);

    /**
     * The keys matching the pattern, in which {@code *} stands for any text.
     */
    String[] getFileNames(String fileNamePattern);

    /**
     * The slot uuids of committed objects last modified before the given instant.
     */
    Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore);

    /**
     * Bytes stored by this back end.
     */
    long getUsedSpace();

    /**
     * The key under which an object is written before it is committed; back ends that write in
     * place return the binary name itself.
     */
    String getTemporaryBinaryName(String binaryName);

    boolean isLocked();

    void setLocked(boolean locked);

    void setGlobalQuota(Quota globalQuota);

    Quota getGlobalQuota();
}
