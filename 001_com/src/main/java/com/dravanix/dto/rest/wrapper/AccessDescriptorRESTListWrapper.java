/*
 * REST body holding a list of access descriptors: {"accessDescriptors": [...], "meta": {...}},
 * both as the request that uploads them and as the answer that lists them; meta holds entries
 * such as the "count" of the listed descriptors.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXAccessDescriptor;
import com.dravanix.model.rest.wrapper.DRAVANIXAccessDescriptorListWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class AccessDescriptorRESTListWrapper implements DRAVANIXAccessDescriptorListWrapper {

    @Setter
    private List<DRAVANIXAccessDescriptor> accessDescriptors;

    private final Map<String, String> meta = new LinkedHashMap<>();

    @Override
    public void addMeta(String key, String value) {
        this.meta.put(key, value);
    }
}
