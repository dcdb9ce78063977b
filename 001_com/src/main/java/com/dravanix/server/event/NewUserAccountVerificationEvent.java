/*
 * Published when a new account has been verified: activated with its activation key, or given its
 * first password, before its owner ever logged in. It carries the user and the HTTP request of the
 * verification.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Value;

@Value
public class NewUserAccountVerificationEvent {

    IUser user;
    HttpServletRequest request;
}
