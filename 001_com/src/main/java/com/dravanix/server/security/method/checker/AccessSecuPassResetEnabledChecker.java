/*
 * Decides whether an administrator may reset the SecuPass of a user (given by uuid or as the
 * user): the server's setting dravanix.secupass.admin.reset.enabled must be on, and the user must
 * exist.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessSecuPassResetEnabledChecker")
@RequiredArgsConstructor
public class AccessSecuPassResetEnabledChecker extends BasePermissionChecker {

    private final IUserRepository userRepository;
    private final IConfigManager configManager;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String userUuid = extractUuidFromArgument(argument, getArgumentType());
        return userUuid != null && configManager.findValueBooleanPrimitive("dravanix.secupass.admin.reset.enabled")
                && userRepository.findByUuid(userUuid) != null;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IUser.class;
    }
}
