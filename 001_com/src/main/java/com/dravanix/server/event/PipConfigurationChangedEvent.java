/*
 * Published when an administrator switches the product improvement program on or off for the
 * whole account (dravanix.productImprovementProgram.global.enabled). It carries the user who saved
 * the change, the new state and the HTTP request of the save, which is null when the save ran
 * outside a request.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import jakarta.servlet.http.HttpServletRequest;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class PipConfigurationChangedEvent {

    @Nullable IUser user;
    boolean enabled;
    @Nullable HttpServletRequest request;
}
