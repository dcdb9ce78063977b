/*
 * Brings the stored templates of one type in line with the bundled defaults at startup. Subclasses
 * choose the type through getTemplateType. init registers every default whose name and language
 * pair is not yet stored, then rewrites the stored content of defaults that users may not edit
 * whenever it differs from the default.
 */
package com.dravanix.server.init;

import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.Template;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.transaction.annotation.Transactional;

@Log4j2
public abstract class TemplateInitializer implements IStartupInitializer {

    @Setter
    private ITemplateManager templateManager;

    protected abstract int getTemplateType();

    protected TemplateInitializer(ITemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    @Override
    @Transactional
    public void init() {
        int templateType = getTemplateType();
        List<Template> allDefaultTemplates =
                templateManager.findAllDefaultTemplatesByType(templateType);
        log.info("Found #{} templates to initialize", allDefaultTemplates.size());
        // With no defaults there is nothing to register or override, so the language query is
        // skipped.
        if (allDefaultTemplates.isEmpty()) {
            return;
        }

        Set<String> existingTemplateNames =
                allDefaultTemplates.stream().map(Template::getTemplateName).collect(Collectors.toSet());

        Map<String, Set<String>> existingTemplateLanguages = templateManager
                .findLanguagesByTemplateNames(templateType,
                                              existingTemplateNames);

        // A default is registered only when its language is missing for that name, and names
        // absent from the map count as having no languages. Example: defaults welcome/de and
        // welcome/en with stored {welcome=[de]} register only welcome/en.
        for (Template template : allDefaultTemplates) {
            if (!existingTemplateLanguages.getOrDefault(template.getTemplateName(), Set.of())
                    .contains(template.getLanguage())) {
                templateManager.registerTemplate(template);
            }
        }

        // Runs after the registration loop, so defaults registered there are in place before they
        // are looked up by name.
        overrideAllTemplatesNotWritableByUser(allDefaultTemplates);
    }

    private void overrideAllTemplatesNotWritableByUser(List<Template> allDefaultTemplates) {
        allDefaultTemplates.stream()
                .filter(template -> !template.isWritableByUser())
                .forEach(template -> {
                    Template existingTemplate =
                            templateManager.findTemplateByName(template.getTemplateType(),
                                                               template.getTemplateName(),
                                                               template.getLanguage());
                    // Objects.equals also copes with null content; an unchanged template is not
                    // registered again, and a changed one takes the default content on the stored
                    // record.
                    if (!Objects.equals(existingTemplate.getContent(), template.getContent())) {
                        existingTemplate.setTemplateContent(template.getContent());
                        templateManager.registerTemplate(existingTemplate);
                    }
                });
    }

}
