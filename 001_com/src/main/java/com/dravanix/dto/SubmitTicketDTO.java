/*
 * A submit ticket as handed to clients: the upload ticket of a submission through a submit box,
 * named by its uuid and the uuid of its submit box.
 */
package com.dravanix.dto;

public record SubmitTicketDTO(String uuid, String submitBoxUuid) {
}
