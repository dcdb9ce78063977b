/*
 * Clears a user's two-factor authentication apps on an admin request. It reads the user uuid
 * parameter, rejects anything but POST, hands the reset to ResetTfaAuthAppService and then
 * redirects to the user list.
 */
package com.dravanix.webui.controller;

import com.dravanix.server.service.ResetTfaAuthAppService;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.Assert;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to reset the Authentication Apps of a user.
 */
@Controller
@RequestMapping("webui/admin/resetTfaAuthApp.html")
@RequiredArgsConstructor
public class ResetTfaAuthAppController extends BaseWebuiController {

	private final ResetTfaAuthAppService resetTfaAuthAppService;


	@Override
	@RequestMapping
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String uuid = request.getParameter("uuid");
		Assert.notNullOrEmpty(uuid, "User uuid must not be null or empty!");

		// The uuid check runs first, so a missing uuid fails before the method check, and a
		// non-POST request with a valid uuid fails here without reaching the service.
		if (!RequestUtil.isPOSTRequest(request)) {
			throw new IllegalStateException("TFA auth app can only be reset with post request to avoid CSRF");
		}

		resetTfaAuthAppService.resetAuthApp(uuid);

		RedirectUtil.redirectToPage(request, response, "/webui/admin/listUsers.html");

		// Returning null means no view is rendered, because the redirect has already been written
		// to the response.
		return null;
	}
}
