/*
 * A file node as the REST API hands it out: its uuid and name, its plain length and last
 * modification time, its state (3 once completely transferred), the number of segments it is
 * downloaded in, and when it was created. The DTO assembler fills it from the file node
 * (dto-mappings.xml).
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FileREST {

    private String uuid;

    private String name;

    private long contentLength;

    private long lastModified;

    private int state;

    private int totalSegments;

    private Long createdDate;
}
