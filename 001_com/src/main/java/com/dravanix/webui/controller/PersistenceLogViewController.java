/*
 * Serves the admin persistence log page by reusing SystemLogViewController with a different log
 * name. It passes its dependencies straight to the parent and overrides only logName, which
 * returns persistence, so all request handling is inherited.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.content.ContentReferenceResolver;
import com.dravanix.service.IManagementService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("webui/admin/persistenceLogView.html")
public class PersistenceLogViewController extends SystemLogViewController {

	public PersistenceLogViewController(LoadConfigService loadConfigService, IManagementService managementService, ContentReferenceResolver contentReferenceResolver) {
		super(loadConfigService, managementService, contentReferenceResolver);
	}

	@Override
	protected String logName() {
		return "persistence";
	}

}
