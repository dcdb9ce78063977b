/*
 * A multipart file item whose content is not kept: Tomcat writes the part into the given stream,
 * which passes it straight on to the data room upload. Its size is the announced size of the file
 * (or chunk); the content cannot be read back from the item.
 */
package com.dravanix.server.multipart;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.FileItemHeaders;

@Getter
@Setter
@AllArgsConstructor
public class WebUploadFileItem implements FileItem {

    private String fieldName;
    private String contentType;
    private boolean formField;
    private String name;
    private int sizeThreshold;
    private File repository;
    private long size;
    private OutputStream outputStream;
    private FileItemHeaders headers;

    public WebUploadFileItem(String fieldName, String contentType, boolean formField, String name, int sizeThreshold,
                             File repository, long size, OutputStream outputStream) {
        this(fieldName, contentType, formField, name, sizeThreshold, repository, size, outputStream, null);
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
