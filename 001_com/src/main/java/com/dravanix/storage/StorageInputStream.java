/*
 * The stored content of one file as a single stream. Its storage parts are opened one after the
 * other, each only when reading reaches it, so a large file never holds more than one storage
 * stream open. getResource names the file and its length.
 */
package com.dravanix.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.function.IOSupplier;

public class StorageInputStream extends InputStream
{
    /**
     * The file whose content the stream carries.
     */
    @RequiredArgsConstructor
    public static final class Resource
    {
        @Getter
        private final String fileUuid;
        private final long contentLength;

        /**
         * The file's length in bytes as recorded on its node.
         */
        public long contentLength()
        {
            return contentLength;
        }
    }

    @Getter
    private final Resource resource;
    private final Iterator<IOSupplier<InputStream>> parts;
    private InputStream currentPart;

    /**
     * @param parts openers of the storage parts, in content order
     */
    public StorageInputStream(final Resource resource, final List<IOSupplier<InputStream>> parts)
    {
        this.resource = resource;
        this.parts = parts.iterator();
    }

    @Override
    public int read() throws IOException
    {
        final byte[] single = new byte[1];
        return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException
    {
        Objects.checkFromIndexSize(offset, length, buffer.length);
        if (length == 0)
        {
            return 0;
        }
        while (true)
        {
            if (currentPart == null)
            {
                if (!parts.hasNext())
                {
                    return -1;
                }
                currentPart = parts.next().get();
            }
            final int read = currentPart.read(buffer, offset, length);
            if (read != -1)
            {
                return read;
            }
            currentPart.close();
            currentPart = null;
        }
    }

    @Override
    public void close() throws IOException
    {
        if (currentPart != null)
        {
            currentPart.close();
            currentPart = null;
        }
    }
}
