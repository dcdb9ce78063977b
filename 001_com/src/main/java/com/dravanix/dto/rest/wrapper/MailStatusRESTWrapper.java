/*
 * REST answer holding the status of a mail for the caller: {"mailStatus": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.MailStatusREST;
import com.dravanix.model.rest.wrapper.DRAVANIXMailStatusWrapper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MailStatusRESTWrapper implements DRAVANIXMailStatusWrapper {

    private MailStatusREST mailStatus;
}
