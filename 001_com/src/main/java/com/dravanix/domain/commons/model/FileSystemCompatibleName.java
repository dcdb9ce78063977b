/*
 * A name that every common file system accepts: characters that Windows or Unix forbid in file
 * names (and control characters) become "_", and trailing dots and blanks are dropped.
 */
package com.dravanix.domain.commons.model;

import lombok.Value;

@Value
public class FileSystemCompatibleName {

    private static final String FORBIDDEN = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    String name;

    public static FileSystemCompatibleName from(String name) {
        String compatible = name.replaceAll(FORBIDDEN, "_").replaceAll("[. ]+$", "");
        return new FileSystemCompatibleName(compatible.isBlank() ? "_" : compatible);
    }
}
