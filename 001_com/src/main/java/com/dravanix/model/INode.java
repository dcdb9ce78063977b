/*
 * An entry of a share's tree: the share itself, a folder or a file. Every node knows the share it
 * belongs to by the share's id and its parent by the parent's uuid.
 */
package com.dravanix.model;

public interface INode extends IEntity, ICreationAware {

    String getName();

    void setName(String name);

    int getState();

    void setState(int state);

    String getCreatedBy();

    String getParentUuid();

    void setParentUuid(String parentUuid);

    /**
     * Id of the share the node belongs to; a share belongs to itself.
     */
    Long getShareId();

    void setShareId(Long shareId);
}
