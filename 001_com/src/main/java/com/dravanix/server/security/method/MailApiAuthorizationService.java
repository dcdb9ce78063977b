/*
 * The bean "mailApiAuthorizationService" that the mail API's expression for reading a mail by
 * delivery uuid calls: an authenticated caller may read the mail of a delivery whose recipient or
 * sender they are (the permission checkers of those names decide). A visitor of a mail available
 * to everybody reads it as the anonymous user, who is that delivery's recipient.
 */
package com.dravanix.server.security.method;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component("mailApiAuthorizationService")
@RequiredArgsConstructor
public class MailApiAuthorizationService {

    private final CustomAuthorizer authz;

    public boolean hasUserAccessToMail(Authentication authentication, String deliveryUuid) {
        // The checkers judge the user of the current security context, which is this authentication.
        return authentication != null && authentication.isAuthenticated() && deliveryUuid != null
                && (authz.checkParam(deliveryUuid, "recipientAccessDeliveryPermissionChecker")
                || authz.checkParam(deliveryUuid, "senderAccessDeliveryPermissionChecker"));
    }
}
