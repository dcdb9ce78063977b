/*
 * Spring Data JPA repository over all nodes of the share trees (files, folders and every kind of
 * share in the one table NODE). A node names its parent by the parent's uuid, so the children of
 * a folder or share are the nodes whose parentUuid is its uuid.
 */
package com.dravanix.server.persistence.node;

import com.dravanix.model.INode;
import com.dravanix.server.model.Node;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface INodeRepository extends JpaRepository<Node, Long> {

    /**
     * No matching node gives null.
     */
    INode findByUuid(String uuid);

    /**
     * The direct children of the folder or share, oldest first.
     */
    List<INode> findAllByParentUuidOrderByIdAsc(String parentUuid);

    boolean existsByParentUuid(String parentUuid);

    /**
     * True when the folder already holds a node of exactly the given entity class whose name
     * equals the given one ignoring case.
     */
    @Query("select exists (select 1 from Node node where lower(node.name) = lower(:name)"
            + " and node.parentUuid = :parentUuid and type(node) = :nodeType)")
    boolean existsByNameIgnoreCaseAndParentUuid(String name, String parentUuid, Class<? extends INode> nodeType);
}
