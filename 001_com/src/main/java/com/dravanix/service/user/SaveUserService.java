/*
 * Saves a user changed in the web UI, either its transfer object or the stored user itself: the
 * values are mapped onto the stored user of the same uuid, which SaveUser then saves. Callers may
 * save only users they may access, which includes their own account.
 */
package com.dravanix.service.user;

import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SaveUserService {

    private final SaveUser saveUser;
    private final DTOAssembler assembler;

    @Transactional
    @PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
    public void saveUser(final IUser user) {
        saveUser.saveUser(assembler.map(user, User.class));
    }
}
