/*
 * Why the authorization refused an action.
 */
package com.dravanix.dataroom.domain.assignedaccessrole.model.authorization;

import com.dravanix.domain.commons.model.ErrorCode;

public enum AuthorizationErrorCode implements ErrorCode {
    ACTION_NOT_ALLOWED;

    @Override
    public String getErrorCode() {
        // The code sent out is the constant's own name, so renaming ACTION_NOT_ALLOWED changes
        // what callers receive.
        return name();
    }
}
