/*
 * Converts the value of an image file property into a data URL ("data:image/png;base64,...") that
 * a page can use as an image source. It is registered with the application's conversion service; a
 * file that is not an image converts to null.
 */
package com.dravanix.config.type.converter;

import com.dravanix.config.type.FileConfigType;

import java.util.Base64;
import java.util.Locale;

import org.springframework.core.convert.converter.Converter;

public class FileConfigTypeImageConverter implements Converter<FileConfigType.FileContent, String> {

    @Override
    public String convert(FileConfigType.FileContent source) {
        String contentType = source.getContentType();
        if (source.getContent() == null || contentType == null
                || !contentType.trim().toLowerCase(Locale.ROOT).startsWith("image/")) {
            return null;
        }
        return "data:" + contentType.trim() + ";base64," + Base64.getEncoder().encodeToString(source.getContent());
    }
}
