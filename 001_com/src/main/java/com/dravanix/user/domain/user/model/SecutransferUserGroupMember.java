/*
 * A member of a user group: the member's id, e-mail address and account state.
 */
package com.dravanix.user.domain.user.model;

import lombok.NonNull;

public record SecutransferUserGroupMember(@NonNull SecutransferUserId id, @NonNull SecutransferUserEmail email,
                                          @NonNull SecutransferUserState state) {
}
