/*
 * Request body that asks for the sign-up code via a dataroom invitation: {"command": {...}}. Its
 * command names both the address and the invitation, so it is an address and an invitation body.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.SendDarCodeViaDataroomREST;
import com.dravanix.model.rest.wrapper.DRAVANIXAddressWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXDataroomInviteWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SendDarCodeViaDataroomRESTWrapper implements DRAVANIXAddressWrapper, DRAVANIXDataroomInviteWrapper {

    private SendDarCodeViaDataroomREST command;
}
