/*
 * Base of the checkers of a sign-up request body: the sign-up via a delivery
 * (SignUpViaDeliveryRESTWrapper) and the bodies whose command names an address
 * (DRAVANIXAddressWrapper: the code requests and the dataroom sign-up). findSignUpUser finds the
 * account of the body's address the way the sign-up API does; deliveryUuidOf reads the delivery a
 * delivery body names. The caller is a visitor, so the logged-in user is neither needed nor read.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.dto.rest.wrapper.SendDarCodeViaDeliveryRESTWrapper;
import com.dravanix.dto.rest.wrapper.SignUpViaDeliveryRESTWrapper;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.model.User;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class SignUpPermissionChecker extends BasePermissionChecker {

    private FindUserByEmail findUserByEmail;

    /**
     * The account of the body's address; null for another argument, a body without command or
     * address, or an unknown address.
     */
    protected User findSignUpUser(Object argument) {
        final String address = switch (argument) {
            case SignUpViaDeliveryRESTWrapper wrapper when wrapper.getCommand() != null -> wrapper.getCommand().getAddress();
            case DRAVANIXAddressWrapper wrapper when wrapper.getCommand() != null -> wrapper.getCommand().getAddress();
            case null, default -> null;
        };
        return address == null ? null : findUserByEmail.findUserByEmail(address);
    }

    /**
     * The delivery a delivery sign-up body names; null for other bodies.
     */
    protected static String deliveryUuidOf(Object argument) {
        return switch (argument) {
            case SignUpViaDeliveryRESTWrapper wrapper when wrapper.getCommand() != null -> wrapper.getCommand().getDeliveryUuid();
            case SendDarCodeViaDeliveryRESTWrapper wrapper when wrapper.getCommand() != null -> wrapper.getCommand().getDeliveryUuid();
            case null, default -> null;
        };
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return null;
    }

    @Override
    protected boolean requireLoggedInUser() {
        return false;
    }

    @Autowired
    public void setFindUserByEmail(FindUserByEmail findUserByEmail) {
        this.findUserByEmail = findUserByEmail;
    }
}
