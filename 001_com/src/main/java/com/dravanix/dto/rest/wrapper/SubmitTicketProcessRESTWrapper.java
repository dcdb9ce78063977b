/*
 * REST body of a submit ticket request: {"submitTicketProcess": {...}} in both directions, or
 * {"error": {...}} when the request was refused. Unset parts are left out.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.SubmitTicketProcessREST;
import com.dravanix.model.rest.wrapper.DRAVANIXSubmitTicketProcessWrapper;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitTicketProcessRESTWrapper implements DRAVANIXSubmitTicketProcessWrapper {

    private SubmitTicketProcessREST submitTicketProcess;

    private ErrorREST error;
}
