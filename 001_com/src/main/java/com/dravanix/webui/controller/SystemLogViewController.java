/*
 * Serves the admin system log page. It looks up the newest "system" log through managementService,
 * resolves the reference to a file and lets the base log-view handler build the model, passing on
 * the optional download flag. Unlike the storage page, the model is wrapped in a view without any
 * extra data. A failure to resolve the reference is logged and leads to a null return.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.content.ContentReferenceException;
import com.dravanix.content.ContentReferenceResolver;
import com.dravanix.content.IContentReference;
import com.dravanix.service.IManagementService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Log4j2
@Controller
@RequestMapping("webui/admin/systemLogView.html")
public class SystemLogViewController extends AbstractLogViewController {
	
	private final IManagementService   managementService;
	private final ContentReferenceResolver resolver;
	
	public SystemLogViewController(final LoadConfigService config, final IManagementService managementService, final ContentReferenceResolver resolver) {
		super(config);
		this.managementService = managementService;
		this.resolver = resolver;
	}

	@Override
	protected String logName() {
		// Key used by getLatestLog below to pick the newest system log.
		return "system";
	}
	
	@GetMapping
	public ModelAndView handleRequestInternal(
			final HttpServletResponse response,
			@RequestParam(value = "download", required = false) final Optional<Boolean> downloadParam) throws IOException {

		Map<String, Object> model = null;
		IContentReference contentReference = managementService.getLatestLog(logName());
		try {
			// A missing download parameter defaults to false.
			model = super.handleRequestInternal(response, resolver.resolveReferenceToFile(contentReference), downloadParam.orElse(false));
		} catch (ContentReferenceException e) {
			// The reference is logged so the failing entry can be found. The model stays null,
			// which makes the method return null.
			log.error("Can not open requested logfile {}", contentReference, e);
		}
		if(model != null) {
			return new DRAVANIXModelAndView(this, model);
		}
		
		// Reached when resolving failed or the base handler produced no model.
		return null;
	}
	
}
