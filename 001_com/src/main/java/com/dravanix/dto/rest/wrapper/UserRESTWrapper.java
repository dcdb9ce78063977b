/*
 * REST body holding one user: {"user": {...}}, both as the answer that shows it and as the request
 * that creates or updates it or asks for a password reset.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.UserREST;
import com.dravanix.model.rest.wrapper.DRAVANIXUserWrapper;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UserRESTWrapper implements DRAVANIXUserWrapper {

    private UserREST user;
}
