/*
 * A REST answer to a submit ticket request: the created ticket process or an error.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXSubmitTicketProcessWrapper {
}
