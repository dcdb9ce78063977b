/*
 * Whether the owner of a ROOT account may reset its password by themselves, through the reset
 * link sent by mail.
 */
package com.dravanix.user.domain.user.model;

public interface RootPasswordResetPolicy {

    boolean isSelfServiceResetAllowed();
}
