/*
 * Facade for the templates administrators word and edit: finding them by type, name and language,
 * the password policy hint, and writing hint and disclaimer templates back.
 */
package com.dravanix.service;

import com.dravanix.model.ITemplate;

import java.util.List;
import java.util.Set;

public interface ITemplateService {

    Set<String> findAllNamesOfWritableTemplates(int type);

    List<String> findLanguagesByTemplateName(int type, String templateName);

    String findPasswordPolicyHintByIso6391LanguageCode(String iso6391LanguageCode);

    /**
     * Throws IllegalArgumentException when there is no such template.
     */
    ITemplate findTemplateByName(int templateType, String templateName, String language);

    /**
     * Stores the submitted content into the stored hint template (type 2).
     */
    void registerHintTemplate(ITemplate template);

    /**
     * Replaces the stored disclaimer template by one with the submitted content.
     */
    void replaceDisclaimerTemplate(ITemplate template);
}
