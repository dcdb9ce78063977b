/*
 * Spring MVC builds the form data for the template pages before each handler runs: the submitted
 * template, looked up by type, name and language, and a list of selectable template names and
 * languages. Subclasses supply the numeric template type and how an edited template is saved;
 * onSubmit calls that save only for an update request that is not a reset-all request.
 */
package com.dravanix.webui.controller;

import com.dravanix.dto.TemplateDTO;
import com.dravanix.exception.TemplateTypeNotFoundException;
import com.dravanix.model.ITemplate;
import com.dravanix.server.model.Template;
import com.dravanix.service.ITemplateService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.ModelAndView;

/**
 * Abstract controller for template management. Template, template type and available languages are determined by the
 * concrete sub-class.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class AbstractTemplateController {
	/**
	 * Model attribute name under which the template being edited is bound.
	 */
	public static final String COMMAND_NAME = "selectedTemplate";

	/**
	 * Request parameter names; onSubmit checks only that they are present, not their values.
	 */
	public static final String REQUEST_ATTRIBUTE_UPDATE_TEMPLATE = "updateTemplate";
	public static final String REQUEST_ATTRIBUTE_RESET_ALL_TEMPLATES = "resetAllTemplates";

	@Autowired
	private ITemplateService templateService;

	/**
	 * Runs before every handler of a subclass; a template type name that Template cannot resolve
	 * throws TemplateTypeNotFoundException out of the request.
	 */
	@ModelAttribute(COMMAND_NAME)
	public TemplateDTO formBackingObject(HttpServletRequest request) throws TemplateTypeNotFoundException {
		final String templateName = request.getParameter("templateName");
		String language = request.getParameter("language");
		final String templateTypeName = request.getParameter("templateTypeName");
		final String templateContent = request.getParameter("templateContent");

		// A missing or empty language parameter falls back to "en", so a lookup by name alone
		// loads the English version.
		if (StringUtils.isEmpty(language)) {
			language = "en";
		}

		if (StringUtils.isNotEmpty(templateName)) {
			final TemplateDTO templateDTO = (TemplateDTO) templateService.findTemplateByName(Template.getTypeByName(templateTypeName), templateName, language);

			// An empty string still replaces the stored content; only an absent parameter keeps
			// it, so the form shows the user's unsaved edit.
			if (templateContent != null) {
				templateDTO.setContent(templateContent);
			}

			return templateDTO;
		} else {
			// Without a template name the form starts from an empty DTO, for example on the first
			// visit before a template is chosen.
			return new TemplateDTO();
		}
	}

	public final ITemplateService getTemplateService() {
		return templateService;
	}

	// hooks, it's something like template pattern..
	protected abstract int getTemplateType();

	/**
	 * No body is needed: the model attributes above fill the model and Spring derives the view
	 * name from the request path.
	 */
	@GetMapping
	public void handleRequest() {
	}

	@ModelAttribute("templatesList")
	public List<TemplateDisplay> loadTemplates(HttpServletRequest request) {
		int templateType = getTemplateType();
		// Example: type 1 gives "disclaimer", 2 gives "hint", and any other value, including 0,
		// gives "notification".
		final String templateTypeName = switch (templateType) {
			case 1 -> "disclaimer";
			case 2 -> "hint";
			default -> "notification";
		};

		final String templateName = request.getParameter("templateName");
		// get all languages for selectTemplateForm

		final List<TemplateDisplay> displays = new ArrayList<>();

		// The list always holds exactly one display entry, for the subclass's template type.
		final TemplateDisplay display = new TemplateDisplay();
		displays.add(display);
		display.setTemplateTypeName(templateTypeName);
		// Languages are looked up for the requested template name, which may be null when no
		// template is selected yet.
		display.setLanguageList(templateService.findLanguagesByTemplateName(templateType, templateName));
		// Names of writable templates are sorted so the selection list has a stable alphabetical
		// order.
		display.setTemplateNamesList(templateService.findAllNamesOfWritableTemplates(templateType).stream().sorted().toList());

		return displays;
	}

	// Get actual values from form
	public ModelAndView onSubmit(ITemplate selectedTemplate, HttpServletRequest request, ModelAndView modelAndView) {
		final String updateTemplate = request.getParameter(REQUEST_ATTRIBUTE_UPDATE_TEMPLATE);

		final String resetAllTemplates = request.getParameter(REQUEST_ATTRIBUTE_RESET_ALL_TEMPLATES);
		// A reset-all request never saves the edited template, even when the update parameter is
		// also sent.
		if (resetAllTemplates == null && updateTemplate != null) {
			// persist the edited template
			persistTemplate(selectedTemplate);
		}

		// The given ModelAndView is returned unchanged, so the caller decides the view.
		return modelAndView;
	}

	protected abstract void persistTemplate(ITemplate selectedTemplate);

	@Data
	public static class TemplateDisplay {
		private String templateTypeName;
		private List<String> templateNamesList;
		private List<String> languageList;
	}
}
