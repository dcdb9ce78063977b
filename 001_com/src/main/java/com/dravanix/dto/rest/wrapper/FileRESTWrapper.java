/*
 * REST answer holding one file node: {"file": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.FileREST;
import com.dravanix.model.rest.wrapper.DRAVANIXFileWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class FileRESTWrapper implements DRAVANIXFileWrapper {

    /**
     * The field name, through its generated getter, becomes the JSON key, so renaming it changes
     * what clients read.
     */
    private FileREST file;
}
