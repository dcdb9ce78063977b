/*
 * The access roles over the table ASSIGNEDACCESSROLEDATABASEENTITY (uuids as 16 bytes): the role a
 * user holds on a data room or folder, or on the nearest folder or data room above it, and the
 * authorization of actions from that role.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;
import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toUuid;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AccessRoleName;
import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.assignedaccessrole.model.authorization.AuthorizationErrorCode;
import com.dravanix.dataroom.domain.assignedaccessrole.model.authorization.AuthorizeActions;
import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomAction;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.FolderAction;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.model.ErrorCode;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class AssignedAccessRoleDatabaseRepository implements AssignedAccessRoles, AuthorizeActions {

    private static final String ROLES_IN_DATAROOM = "SELECT FORFOLDERID, ACCESSROLENAME FROM ASSIGNEDACCESSROLEDATABASEENTITY "
            + "WHERE TOSECUTRANSFERUSERID = :userId AND FORDATAROOMID = :dataroomId";

    private final Folders folders;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The chain runs from the parent up to its data room; a folder on the way that is unknown,
     * deleted or in another data room breaks it, and then the user holds no role there. Of several
     * roles on one folder or data room the strongest counts.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<AccessRoleName> findRoleFor(ParentId parentId, SecutransferUserId userId) {
        UUID dataroomId = parentId.getInDataroomId().getId();
        List<UUID> chain = new ArrayList<>();
        for (UUID current = parentId.getRawParentId().getId(); !current.equals(dataroomId); ) {
            Optional<Folder> folder = folders.findById(FolderId.from(current));
            if (folder.isEmpty() || chain.contains(current)) {
                return Optional.empty();
            }
            chain.add(current);
            current = folder.get().getParentId().getRawParentId().getId();
        }
        chain.add(null);
        Map<UUID, AccessRoleName> roles = new HashMap<>();
        for (Object result : entityManager.createNativeQuery(ROLES_IN_DATAROOM)
                .setParameter("userId", toBytes(userId.getId()))
                .setParameter("dataroomId", toBytes(dataroomId))
                .getResultList()) {
            Object[] row = (Object[]) result;
            roles.merge(row[0] == null ? null : toUuid(row[0]), AccessRoleName.valueOf((String) row[1]),
                    (a, b) -> a.compareTo(b) <= 0 ? a : b);
        }
        // The data room stands in the chain as null, which a stream cannot hand out.
        for (UUID id : chain) {
            if (roles.containsKey(id)) {
                return Optional.of(roles.get(id));
            }
        }
        return Optional.empty();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ErrorCode> authorizeActions(ParentId parentId, SecutransferUserId userId, FolderAction action) {
        return switch (action.getName()) {
            case DOWNLOAD -> allowedIf(findRoleFor(parentId, userId).isPresent());
        };
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ErrorCode> authorizeActions(ParentId parentId, SecutransferUserId userId, DataroomAction action) {
        return switch (action.getName()) {
            case DOWNLOAD -> allowedIf(findRoleFor(parentId, userId).isPresent());
        };
    }

    private static Optional<ErrorCode> allowedIf(boolean allowed) {
        return allowed ? Optional.empty() : Optional.of(AuthorizationErrorCode.ACTION_NOT_ALLOWED);
    }
}
