/*
 * Handles an admin POST that prompts a user to change their SecuPass. It loads the user's
 * notification view by uuid and sends nothing while a SecuPass change lock is held for that uuid.
 * Otherwise it sends the prompt notification, and in both cases it redirects to a message page
 * that leads back to the user list.
 */
package com.dravanix.webui.controller;

import com.dravanix.e2ee.domain.secupass.application.SecuPassChangeLock;
import com.dravanix.notification.domain.notification.application.NotifyAboutPromptChangeSecuPassService;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.service.FindUserByUuidService;
import com.dravanix.util.Assert;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("webui/sendSecupassChangePrompt.html")
@RequiredArgsConstructor
public class SendSecuPassChangePromptController {

	private final FindUserByUuidService findUserByUuidService;

	private final NotifyAboutPromptChangeSecuPassService notifyAboutPromptChangeSecuPassService;

	private final SecuPassChangeLock secuPassChangeLock;

	@PostMapping
	public ModelAndView handleRequestInternal(
			@RequestParam("uuid") final String uuid,
			final HttpServletRequest request,
			final HttpServletResponse response
	) {
		Assert.notNullOrEmpty(uuid, "User uuid must not be null or empty!");

		// The lookup comes before the lock check, so an unknown uuid fails with
		// NoSuchElementException from orElseThrow even when a lock would apply.
		final IUserRepository.UserNotificationView user = findUserByUuidService.findNotificationViewByUuid(uuid).orElseThrow();
		// While locked, no notification is sent and the admin sees the locked message instead of
		// the sent message.
		if (secuPassChangeLock.isLockedForUserWithUuid(uuid)) {
			RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.CHANGE_PASSWORD_PROMPT_LOCKED,
					"/webui/admin/listUsers.html");
			// Null means the redirect has already been written, so no view is rendered.
			return null;
		}
		notifyAboutPromptChangeSecuPassService.notifyAboutPromptChangeSecuPass(user);

		RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.CHANGE_PASSWORD_PROMPT_SEND, "/webui/admin/listUsers.html");

		return null;
	}
}
