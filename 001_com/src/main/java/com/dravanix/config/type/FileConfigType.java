/*
 * Config type of properties whose value is an uploaded file, such as a logo or a favicon. So far
 * it only defines that value, FileContent: the file's bytes with the name and content type of
 * the upload.
 */
package com.dravanix.config.type;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class FileConfigType {

    /**
     * The value of a file config property: the uploaded bytes, the original file name and the
     * content type the client declared, any of which may be null.
     */
    @Getter
    @AllArgsConstructor
    public static class FileContent implements Serializable {

        private static final long serialVersionUID = 1L;

        private final byte[] content;

        private final String fileName;

        private final String contentType;
    }
}
