/*
 * The sign-up of a pending account reached through a dataroom invitation: the invited user's
 * address, the dataroom and the invitation's process ticket, the chosen password and language, and
 * the code sent for the two-factor obligation (if any).
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXAddress;
import com.dravanix.model.rest.DRAVANIXDataroomInvite;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SignUpViaDataroomInviteREST implements DRAVANIXAddress, DRAVANIXDataroomInvite {

    private String address;
    private String dataroomId;
    private String dataroomInviteProcessTicketId;
    private String password;
    private String language;
    private String darCode;
}
