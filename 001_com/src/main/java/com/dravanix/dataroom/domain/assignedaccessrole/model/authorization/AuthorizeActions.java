/*
 * Decides from the access roles assigned on a parent whether a user may do an action there; the
 * answer is the reason for a refusal, empty when the action is allowed.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model.authorization;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomAction;
import com.dravanix.dataroom.domain.folder.model.FolderAction;
import com.dravanix.domain.commons.model.ErrorCode;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

public interface AuthorizeActions {

    Optional<ErrorCode> authorizeActions(ParentId parentId, SecutransferUserId userId, FolderAction action);

    Optional<ErrorCode> authorizeActions(ParentId parentId, SecutransferUserId userId, DataroomAction action);
}
