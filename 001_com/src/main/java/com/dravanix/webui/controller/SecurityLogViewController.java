/*
 * Serves the security log view by reusing SystemLogViewController with only logName changed, so it
 * shows the log named security; the constructor just passes its dependencies to the parent.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.content.ContentReferenceResolver;
import com.dravanix.service.IManagementService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("webui/admin/securityLogView.html")
public class SecurityLogViewController extends SystemLogViewController {

	public SecurityLogViewController(final LoadConfigService loadConfigService, final IManagementService managementService
			, final ContentReferenceResolver contentReferenceResolver) {
		super(loadConfigService, managementService, contentReferenceResolver);
	}

	@Override
	protected String logName() {
		return "security";
	}
}
