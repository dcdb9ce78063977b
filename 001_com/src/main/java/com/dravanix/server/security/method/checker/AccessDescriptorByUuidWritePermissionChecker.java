/*
 * Decides whether the logged-in user may change or delete an access descriptor (given by uuid or
 * as the descriptor): only the user the descriptor belongs to may. An unknown descriptor is
 * denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessDescriptorByUuidWritePermissionChecker")
@RequiredArgsConstructor
public class AccessDescriptorByUuidWritePermissionChecker extends BasePermissionChecker {

    private final IAccessDescriptorRepository accessDescriptorRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String accessDescriptorUuid = extractUuidFromArgument(argument, getArgumentType());
        IAccessDescriptor accessDescriptor = accessDescriptorUuid == null ? null : accessDescriptorRepository.findByUuid(accessDescriptorUuid);
        return accessDescriptor != null && loggedInUser.getUuid().equals(accessDescriptor.getUserUuid());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IAccessDescriptor.class;
    }
}
