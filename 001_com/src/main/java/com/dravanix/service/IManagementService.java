/*
 * Facade for the administration of the running server: where its logs are and whether the stored
 * storage usage figures need recounting.
 */
package com.dravanix.service;

import com.dravanix.content.IContentReference;

public interface IManagementService extends IService {

    /**
     * The newest file of the named log (system, security, persistence or storage), that is the one
     * being written; null for another name or when the logging writes no such file.
     */
    IContentReference getLatestLog(String logName);

    boolean isStorageQuotaDirty();
}
