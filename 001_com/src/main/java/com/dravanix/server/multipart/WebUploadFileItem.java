/*
 * A multipart file item whose content is not kept: Tomcat writes the part into the given stream,
 * which passes it straight on to the data room upload. Its size is the announced size of the file
 * (or chunk); the content cannot be read back from the item. It is a disk file item, as Tomcat
 * shows the part's headers only for those, but it never writes to disk.
 */
package com.dravanix.server.multipart;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tomcat.util.http.fileupload.disk.DiskFileItem;

public class WebUploadFileItem extends DiskFileItem {

    private final long size;
    private final OutputStream outputStream;

    public WebUploadFileItem(String fieldName, String contentType, boolean formField, String name, int sizeThreshold,
                             File repository, long size, OutputStream outputStream) {
        super(fieldName, contentType, formField, name, sizeThreshold, repository);
        this.size = size;
        this.outputStream = outputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public InputStream getInputStream() {
        throw new UnsupportedOperationException("The content went on to the data room upload and is not kept");
    }

    @Override
    public byte[] get() {
        return new byte[0];
    }

    @Override
    public String getString(String encoding) {
        return "";
    }

    @Override
    public String getString() {
        return "";
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    @Override
    public void write(File file) {
        throw new UnsupportedOperationException("The content went on to the data room upload and is not kept");
    }

    @Override
    public void delete() {
        // Nothing is kept, so nothing to delete.
    }
}
