/*
 * Decides whether a submitter may work on a submit share, given by uuid or as the mail body of an
 * update (MailRESTWrapper, whose mail names the share by uuid): the share must be a submit share
 * that the logged-in user created, i.e. the share of the user's own submission. Other shares,
 * unknown ones and a body without a mail are denied.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("accessSubmitSharePermissionChecker")
@RequiredArgsConstructor
public class AccessSubmitSharePermissionChecker extends BasePermissionChecker {

    private final IDeliveryShareRepository deliveryShareRepository;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        String shareUuid = argument instanceof MailRESTWrapper wrapper
                ? (wrapper.getMail() == null ? null : wrapper.getMail().getUuid())
                : extractUuidFromArgument(argument, getArgumentType());
        return shareUuid != null
                && deliveryShareRepository.findByUuidAndCreatedBy(shareUuid, loggedInUser.getUuid()) instanceof ISubmitShare;
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return ISubmitShare.class;
    }
}
