/*
 * Serves the admin config list page. It loads the config groups that can be edited in the request
 * locale and hands them to the view under the key groups. A licenseErrors session flag set to
 * FALSE is consumed once: it becomes a notification and is then removed from the session.
 */
package com.dravanix.webui.controller;

import com.dravanix.webui.config.form.ConfigFormService;
import com.dravanix.webui.util.NotificationBarUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("webui/admin/listConfig.html")
@RequiredArgsConstructor
public class ListConfigController {

	private static final String SCOPE_GROUPS = "groups";

	private final ConfigFormService configFormService;

	@GetMapping
	public ModelAndView handleRequestInternal(HttpServletRequest httpServletRequest, HttpSession session,
											  Locale locale) {
		Collection<?> groups = configFormService.findEditableGroups(locale);
		Object attribute = session.getAttribute("licenseErrors");

		// Boolean.FALSE.equals is false for a missing flag and for TRUE, so only an explicit FALSE
		// triggers the notice.
		if (Boolean.FALSE.equals(attribute)) {
			NotificationBarUtil.setMessage(httpServletRequest.getSession(false), 1, 2,
					"licenseInfo.configuration.changed.notification", false);
			// Removing the flag after setting the message keeps the notice from showing again on
			// the next load.
			session.removeAttribute("licenseErrors");
		}

		Map<String,Object> model = Map.of(SCOPE_GROUPS, groups);
		return new DRAVANIXModelAndView(this, model);
	}
}
