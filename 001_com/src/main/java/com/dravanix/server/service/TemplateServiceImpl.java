/*
 * Guards template reading and editing with authority checks and delegates to the template manager.
 * Edits never save the submitted template itself. Instead, the stored template with the same type,
 * name and language is loaded and only its content is replaced from the submission. That stored
 * object is then passed to the manager to register or replace.
 */
package com.dravanix.server.service;

import com.dravanix.dto.TemplateDTO;
import com.dravanix.model.ITemplate;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.Template;
import com.dravanix.service.ITemplateService;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

/**
 * Facade for template management.
 */
@Component("templateService")
@AllArgsConstructor
public class TemplateServiceImpl extends BaseService implements ITemplateService {

	/**
	 * Injected through the Lombok constructor; the denyAll setter below cannot replace it through
	 * the proxy.
	 */
	private ITemplateManager templateManager;

	@Override
	@PreAuthorize("hasAuthority('config.group.templating') and hasAuthority('ROLE_ADMIN')")
	public Set<String> findAllNamesOfWritableTemplates(final int type) {
		return templateManager.findAllNamesOfWritableTemplates(type);
	}

	@Override
	@PreAuthorize("hasAuthority('config.group.templating') and hasAuthority('ROLE_UI_USER')")
	public List<String> findLanguagesByTemplateName(final int type, final String templateName) {
		return templateManager.findLanguagesByTemplateName(type, templateName);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public String findPasswordPolicyHintByIso6391LanguageCode(final String iso6391LanguageCode) {
		return templateManager.findPasswordPolicyHintByIso6391LanguageCode(iso6391LanguageCode);
	}

	@Override
	@PreAuthorize("hasAuthority('config.group.templating') and hasAuthority('ROLE_UI_USER')")
	public ITemplate findTemplateByName(final int templateType, final String templateName, final String language) {
		final var template = templateManager.findTemplateByName(templateType, templateName, language);
		// A missing template is reported as a bad argument rather than returned as null, and a
		// found one is wrapped in a TemplateDTO.
		if(template == null) {
			throw new IllegalArgumentException("Template does not exist");
		}

		return new TemplateDTO(template);
	}

	@Override
	@PreAuthorize("hasAuthority('config.group.templating') and hasAuthority('ROLE_ADMIN')")
	public void registerHintTemplate(final ITemplate template) {
		// template type 2 denotes a hint template
		if(template.getTemplateType() == 2) {
			registerTemplate(template);
		} else {
			throw new IllegalArgumentException("Template is not of type 'hint'!");
		}
	}

	private void registerTemplate(final ITemplate template) {
		// Only templates flagged writable by the user are registered; any other is refused before
		// the stored template is loaded.
		if(template.isWritableByUser()) {
			templateManager.registerTemplate(storedTemplateWithSubmittedContent(template));
		} else {
			throw new IllegalArgumentException("Template is not writable by user!");
		}
	}

	@Override
	@PreAuthorize("hasAuthority('config.group.templating') and hasAuthority('ROLE_ADMIN')")
	public void replaceDisclaimerTemplate(final ITemplate template) {
		templateManager.replaceDisclaimerTemplate(storedTemplateWithSubmittedContent(template));
	}

	private Template storedTemplateWithSubmittedContent(final ITemplate template) {
		// A stored template must exist for this type, name and language. Its other fields stay as
		// stored, and only the content comes from the caller.
		final Template storedTemplate = templateManager.findTemplateByName(
			template.getTemplateType(), template.getTemplateName(), template.getLanguage());
		storedTemplate.setTemplateContent(template.getTemplateContent());
		return storedTemplate;
	}

	@PreAuthorize("denyAll")
	public void setTemplateManager(final ITemplateManager templateManager) {
		this.templateManager = templateManager;
	}
}
