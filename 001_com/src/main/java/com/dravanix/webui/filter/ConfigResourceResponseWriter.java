/*
 * Writes a file held in a config property, such as the company logo or the favicon, as the body
 * of an HTTP response, and tells whether a declared content type is an image type. The stored
 * content type is sent as it is, or application/octet-stream when the file has none; browsers
 * are told not to guess another type.
 */
package com.dravanix.webui.filter;

import com.dravanix.config.type.FileConfigType;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

public final class ConfigResourceResponseWriter {

    private ConfigResourceResponseWriter() {
    }

    /**
     * Sends the file's bytes with status 200, its content type and length. A file without content
     * is sent as an empty body.
     */
    public static void write(HttpServletResponse response, FileConfigType.FileContent fileContent) throws IOException {
        byte[] content = fileContent.getContent() == null ? new byte[0] : fileContent.getContent();
        String contentType = fileContent.getContentType();
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType(contentType == null || contentType.isBlank()
                ? MediaType.APPLICATION_OCTET_STREAM_VALUE
                : contentType);
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setContentLength(content.length);
        response.getOutputStream().write(content);
        response.flushBuffer();
    }

    /**
     * True for a parsable content type of the top-level type image, such as "image/png" or
     * "image/svg+xml"; null, blank and malformed types are not image types.
     */
    public static boolean isImageContentType(String contentType) {
        if (contentType == null || contentType.isBlank()) {
            return false;
        }
        try {
            return "image".equalsIgnoreCase(MediaType.parseMediaType(contentType).getType());
        } catch (InvalidMediaTypeException e) {
            return false;
        }
    }
}
