/*
 * Common base of the services behind the REST endpoints: gives them the DTO assembler that maps
 * entities to their REST objects and the namespace of the calling client.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.util.Assert;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRestService {

    @Autowired
    private DTOAssembler assembler;

    protected DTOAssembler getAssembler() {
        return assembler;
    }

    /**
     * The namespace a REST client works in, which is its client identifier; a missing one is
     * refused.
     */
    protected String getNamespace(String clientIdentifier) {
        Assert.notNullOrEmpty(clientIdentifier, "A REST client must name its client identifier");
        return clientIdentifier;
    }
}
