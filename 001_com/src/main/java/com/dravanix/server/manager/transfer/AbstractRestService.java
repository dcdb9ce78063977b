/*
 * Common base of the services behind the REST endpoints: gives them the DTO assembler that maps
 * entities to their REST objects.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.server.dto.DTOAssembler;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRestService {

    @Autowired
    private DTOAssembler assembler;

    protected DTOAssembler getAssembler() {
        return assembler;
    }
}
