/*
 * REST body holding one access descriptor: {"accessDescriptor": {...}}, both as the request that
 * creates it and as the answer that shows it.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.AccessDescriptorREST;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorWrapper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessDescriptorRESTWrapper implements DRAVANIXAccessDescriptorWrapper {

    private AccessDescriptorREST accessDescriptor;
}
