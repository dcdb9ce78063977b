/*
 * The paths of the storage domain's upload API for a stored file, relative to the server's
 * origin. The API itself is not in the first commit; the delivery-file registration hands the
 * paths to its clients.
 */
package com.dravanix.storage;

import com.dravanix.storage.file.StoredFileId;

public final class StorageApiPaths {

    public static final String FILES_PATH = "/api/storage/v1/files";

    private StorageApiPaths() {
    }

    /**
     * A part is PUT to this path followed by "/" and its 1-based number.
     */
    public static String uploadPartPath(StoredFileId id) {
        return FILES_PATH + "/" + id + "/upload/parts";
    }

    public static String completeUploadPath(StoredFileId id) {
        return FILES_PATH + "/" + id + "/upload/complete";
    }

    /**
     * Released through DELETE.
     */
    public static String abortUploadPath(StoredFileId id) {
        return FILES_PATH + "/" + id + "/upload";
    }
}
