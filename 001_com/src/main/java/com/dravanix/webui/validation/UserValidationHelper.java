/*
 * Helper bean for validating user input in the web UI. It is created by the web MVC configuration
 * with the lookup of the logged-in user and the security service. No first-commit class calls
 * anything on it beyond these two setters.
 */
package com.dravanix.webui.validation;

import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.ISecurityService;

import lombok.Setter;

@Setter
public class UserValidationHelper {

    private FindLoggedInUserService findLoggedInUserService;

    private ISecurityService securityService;
}
