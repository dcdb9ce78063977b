/*
 * Decides whether a visitor may add an address as recipient of a delivery share (given by uuid):
 * only a share available to everybody (security level 0) takes recipients who add themselves, as
 * the anonymous download of such a share does. This is AccessNodeGloballyAvailablePermissionChecker's
 * rule under the name the delivery service asks for.
 */
package com.dravanix.server.security.method.checker;

import org.springframework.stereotype.Component;

@Component("addAsRecipientPermissionChecker")
public class AddAsRecipientPermissionChecker extends AccessNodeGloballyAvailablePermissionChecker {
}
