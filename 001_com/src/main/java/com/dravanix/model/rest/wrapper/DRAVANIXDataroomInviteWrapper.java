/*
 * A REST request body whose command refers to a dataroom invitation; the sign-up bodies that
 * implement it are address wrappers too.
 */
package com.dravanix.model.rest.wrapper;

import com.dravanix.model.rest.DRAVANIXDataroomInvite;

public interface DRAVANIXDataroomInviteWrapper {

    DRAVANIXDataroomInvite getCommand();
}
