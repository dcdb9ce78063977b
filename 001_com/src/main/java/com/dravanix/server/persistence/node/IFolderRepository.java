/*
 * Spring Data JPA repository for folders. Shares are folders too (the root folder of their tree),
 * so a lookup by uuid also finds a share. Children name their folder by its uuid (parentUuid).
 */
package com.dravanix.server.persistence.node;

import com.dravanix.model.IFolder;
import com.dravanix.server.model.Folder;
import com.dravanix.server.persistence.DialectInformationHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface IFolderRepository extends JpaRepository<Folder, Long> {

    /**
     * No matching folder or share gives null.
     */
    IFolder findByUuid(String uuid);

    /**
     * The folders among the given uuids that have no node below them.
     */
    @Query("select folder from Folder folder where folder.uuid in :uuids"
            + " and not exists (select 1 from Node child where child.parentUuid = folder.uuid)")
    Set<IFolder> filterAllByNoChildren(List<String> uuids);

    /**
     * Same as filterAllByNoChildren, with the uuids split into sublists no longer than the
     * dialect's IN-list limit, one query each. An empty list gives an empty set.
     */
    default Set<IFolder> filterAllByNoChildrenWithChunks(List<String> uuids) {
        final Set<IFolder> result = new HashSet<>();
        for (final List<String> chunk : ListUtils.partition(uuids, DialectInformationHelper.getInExpressionCountLimit())) {
            result.addAll(filterAllByNoChildren(chunk));
        }
        return result;
    }
}
