/*
 * Answers the activation link that a self sign-up mails (NotifyAboutUserActivationService): the
 * user service checks the key and activates the account; the message page then tells whether it
 * did and leads on to the login.
 */
package com.dravanix.webui.controller;

import com.dravanix.service.user.IUserService;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("webui/activateUser.html")
@RequiredArgsConstructor
public class ActivateUserController {

	private final IUserService userService;

	@GetMapping
	public void handleRequest(HttpServletRequest request, HttpServletResponse response,
							  @RequestParam("userUuid") String userUuid, @RequestParam("key") String key) {
		RedirectUtil.redirectToMessagePage(request, response, userService.activateUser(userUuid, key)
				? MessageController.Message.USER_ACTIVATION_SUCCESSFUL
				: MessageController.Message.USER_ACTIVATION_INVALID_KEY, "/login");
	}
}
