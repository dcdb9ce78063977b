/*
 * Asks for the code of a pending account's two-factor obligation during sign-up through a
 * dataroom invitation: the invited user's address, the dataroom and the invitation's process
 * ticket.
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
public class SendDarCodeViaDataroomREST implements DRAVANIXAddress, DRAVANIXDataroomInvite {

    private String address;
    private String dataroomId;
    private String dataroomInviteProcessTicketId;
}
