/*
 * Lets the user administration set or lift a stored user's obligation to log in with a second
 * factor. The transfer object does not carry the obligation, so the stored user of its uuid is
 * changed and saved by SetTfaObligationOnUserAndSave.
 */
package com.dravanix.server.service;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.SetTfaObligationOnUserAndSave;
import com.dravanix.server.manager.user.FindUserByUuid;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SetTfaObligationOnUserAndSaveService {

    private final FindUserByUuid findUserByUuid;
    private final SetTfaObligationOnUserAndSave setTfaObligationOnUserAndSave;

    @Transactional
    @PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker') AND hasAuthority('ROLE_USER_ADMIN')")
    public void setTfaObligationOnUserAndSave(final IUser user, final boolean tfaObligated) {
        setTfaObligationOnUserAndSave.setTfaObligationOnUserAndSave(findUserByUuid.findUserByUuid(user.getUuid()), tfaObligated);
    }
}
