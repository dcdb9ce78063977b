/*
 * Base entity of the share trees. Shares, folders and files live in the one table NODE and are
 * told apart by the integer column NODETYPE (1 file, 2 folder, 3 share, 4 delivery share, 5 submit
 * share, 6 SecuForm share), which the native report queries read directly. Every node names its
 * parent by uuid and the share it belongs to by the share's id; a share belongs to itself.
 * Lazy references to a node are proxies of its concrete class, so callers can test them with
 * instanceof (a ticket's share may be a DeliveryShare). Two nodes are equal when they have the
 * same uuid.
 */
package com.dravanix.server.model;

import com.dravanix.model.INode;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.ConcreteProxy;

@Entity
@Table(indexes = {
        @Index(name = "IDX_NODE_SHAREID", columnList = "shareId"),
        @Index(name = "IDX_NODE_PARENTUUID", columnList = "parentUuid"),
        @Index(name = "IDX_NODE_CREATEDBY", columnList = "createdBy")
})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "nodeType", discriminatorType = DiscriminatorType.INTEGER)
@ConcreteProxy
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public abstract class Node extends BaseEntity implements INode {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Progress of the node; for files below 3 while uploading, 3 when complete, 4 and above once
     * deletion started. 30 marks a folder whose deletion is running.
     */
    private int state;

    @Column(length = 36)
    private String createdBy;

    private Long createdDate = System.currentTimeMillis();

    @Column(length = 36)
    private String parentUuid;

    private Long shareId;

    protected Node(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (Node node, Node other) -> Objects.equals(node.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }

}
