/*
 * Request body that sets a new password: {"command": {...}}.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.ChangePasswordREST;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ChangePasswordRESTWrapper {

    private ChangePasswordREST command;
}
