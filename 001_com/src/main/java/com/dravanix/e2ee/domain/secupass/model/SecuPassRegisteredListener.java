/*
 * Would hand a registered SecuPass on to InviterGrantsAccessToInvitedUser; the registration has no
 * entry in the first commit, so there is nothing to listen to yet.
 */
package com.dravanix.e2ee.domain.secupass.model;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SecuPassRegisteredListener {

    private final InviterGrantsAccessToInvitedUser inviterGrantsAccessToInvitedUser;
}
