/*
 * Decides whether the logged-in user may act as owner on a mail's share, given by uuid, as the
 * share or as the mail body of an update (MailRESTWrapper, whose mail names the share by uuid):
 * OwnerAccessExistingSharePermissionChecker's rule. A body without a mail or uuid is denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IUser;

import org.springframework.stereotype.Component;

@Component("ownerAccessSharePermissionChecker")
public class OwnerAccessSharePermissionChecker extends OwnerAccessExistingSharePermissionChecker {

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        if (argument instanceof MailRESTWrapper wrapper) {
            return wrapper.getMail() != null && wrapper.getMail().getUuid() != null
                    && super.check(loggedInUser, wrapper.getMail().getUuid());
        }
        return super.check(loggedInUser, argument);
    }
}
