/*
 * Manages the stored content of deliverables (file nodes): the storage slots their segments were
 * written to.
 */
package com.dravanix.server.manager.deliverable;

import com.dravanix.model.IFileNode;

public interface IDeliverableManager {

    /**
     * Deletes the stored content of every segment of the file from storage; the segment rows
     * themselves stay for the caller to remove with the file node.
     */
    void deleteStorageForFile(IFileNode file);
}
