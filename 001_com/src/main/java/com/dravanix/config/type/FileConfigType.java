/*
 * Config type "file" of properties whose value is an uploaded file, such as a logo or a favicon.
 * The value is a FileContent: the file's bytes with the name and content type of the upload. The
 * text form, as a default or an override holds it, is the Base64 of the bytes; a file read from
 * text gets the content type its first bytes show, if any.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class FileConfigType extends BaseConfigType {

    public FileConfigType() {
        super("file", FileContent.class);
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        if (text.isBlank()) {
            return null;
        }
        // The MIME decoder skips line breaks, so wrapped Base64 is read as well.
        byte[] content = Base64.getMimeDecoder().decode(text);
        return new FileContent(content, null, guessContentType(content));
    }

    @Override
    protected String toString(Serializable value, IPropertyDefinition definition) {
        return Base64.getEncoder().encodeToString(((FileContent) value).getContent());
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        if (((FileContent) value).getContent() == null) {
            throw invalid(definition);
        }
    }

    private static String guessContentType(byte[] content) {
        try {
            return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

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
