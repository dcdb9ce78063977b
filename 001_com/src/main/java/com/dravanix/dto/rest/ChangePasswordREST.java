/*
 * A new password as the REST API takes it: for the user an administrator names by uuid, or for
 * the owner of the password reset link whose process ticket is given.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXChangePassword;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ChangePasswordREST implements DRAVANIXChangePassword {

    private String userUuid;
    private String password;
    private String processTicket;
}
