/*
 * The files of a share sorted for one scanner: an iterator over the contents to stream to it, and
 * the files larger than its maximum file size, which can only be checked by their hash.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IFileNode;
import com.dravanix.server.manager.share.StorageInputStreamIterator;

import java.util.List;

public record ReviewFileBatch(StorageInputStreamIterator iterator, List<IFileNode> oversizedFiles)
{
    public boolean filesSkippedDueToSize()
    {
        return !oversizedFiles.isEmpty();
    }
}
