/*
 * REST body holding one access descriptor of a recipient named by email:
 * {"accessDescriptor": {...}}, both as the request that creates it and as the answer that shows
 * it.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.AccessDescriptorWithEmailREST;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorWithEmailWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessDescriptorWithEmailRESTWrapper implements DRAVANIXAccessDescriptorWithEmailWrapper {

    private AccessDescriptorWithEmailREST accessDescriptor;
}
