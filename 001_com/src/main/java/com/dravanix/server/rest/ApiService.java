/*
 * Common base of the REST API services under /api/2. It marks a controller as part of the REST
 * API and is the place for what all of them share: the DTO assembler that turns entities into
 * their REST objects and merges request bodies onto entities. Each subclass declares its own
 * mappings, security rules and response handling.
 */
package com.dravanix.server.rest;

import com.dravanix.server.dto.DTOAssembler;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class ApiService {

    @Autowired
    private DTOAssembler assembler;

    protected DTOAssembler getAssembler() {
        return assembler;
    }
}
