/*
 * A REST answer that carries a list of access descriptors and meta entries about it (such as
 * their count).
 */
package com.dravanix.model.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXAccessDescriptor;

import java.util.List;

public interface DRAVANIXAccessDescriptorListWrapper {

    void setAccessDescriptors(List<DRAVANIXAccessDescriptor> accessDescriptors);

    void addMeta(String key, String value);
}
