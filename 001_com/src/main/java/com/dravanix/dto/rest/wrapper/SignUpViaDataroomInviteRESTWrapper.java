/*
 * Request body of the sign-up via a dataroom invitation: {"command": {...}}. Its command names both
 * the address and the invitation, so it is an address and an invitation body.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SignUpViaDataroomInviteREST;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXDataroomInviteWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignUpViaDataroomInviteRESTWrapper implements DRAVANIXAddressWrapper, DRAVANIXDataroomInviteWrapper {

    private SignUpViaDataroomInviteREST command;
}
