/*
 * Walks a queue of file nodes front to back and hands out each file's stored content as one
 * StorageInputStream, whose storage slots are read in segment order (a slot that holds several
 * segments is read once). Files without stored segments have nothing to read and are passed over.
 * The nodes must come with their segments loaded.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.storage.StorageInputStream;

import java.io.InputStream;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.function.IOSupplier;

@Log4j2
@RequiredArgsConstructor
public class StorageInputStreamIterator implements Iterator<StorageInputStream>
{
    private final Deque<IFileNode> fileNodes;
    private final IStorageManager storageManager;

    @Override
    public boolean hasNext()
    {
        while (!fileNodes.isEmpty() && fileNodes.peekFirst().getSegments().isEmpty())
        {
            log.warn("File node [{}] has no stored segments, nothing to read.",
                fileNodes.pollFirst().getUuid());
        }
        return !fileNodes.isEmpty();
    }

    /**
     * Opens nothing yet: the storage slots are opened as the returned stream is read.
     */
    @Override
    public StorageInputStream next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("No file node left");
        }
        final IFileNode fileNode = fileNodes.pollFirst();
        final List<IOSupplier<InputStream>> parts = fileNode.getSegments().stream()
            .map(ISegment::getStorageSlotUuid)
            .distinct()
            .<IOSupplier<InputStream>> map(slotUuid -> () -> storageManager.getInputStreamForStorageSlot(slotUuid))
            .toList();
        return new StorageInputStream(
            new StorageInputStream.Resource(fileNode.getUuid(), fileNode.getContentLength()), parts);
    }
}
