/*
 * A REST command that refers to a dataroom invitation: the invited dataroom and the uuid of the
 * invitation's process ticket.
 */
package com.dravanix.model.rest;

public interface DRAVANIXDataroomInvite {

    String getDataroomInviteProcessTicketId();

    String getDataroomId();
}
