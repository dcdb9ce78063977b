/*
 * Lists the direct children of a folder or share: the nodes whose parentUuid is the given uuid,
 * oldest first, without descending further. Callers that know what a folder holds (a delivery
 * share holds only files) take the list as that node type.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.INode;
import com.dravanix.server.persistence.node.INodeRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class FindChildren {

    private final INodeRepository nodeRepository;

    @SuppressWarnings("unchecked")
    public <T extends INode> List<T> findChildren(String parentUuid) {
        return (List<T>) nodeRepository.findAllByParentUuidOrderByIdAsc(parentUuid);
    }
}
