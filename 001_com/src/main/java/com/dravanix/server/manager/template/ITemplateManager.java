/*
 * Declares how templates are read and written. A template is grouped by an integer type and a
 * name, and it exists once per language. Default templates come from bundled application resources
 * and are kept apart from the templates persisted in the database. The password policy, SecuPass
 * policy and login page lookups build on the lookup by name. They fall back to the default
 * language when the requested one is not available. The replace and register operations write
 * templates back to the database.
 */
package com.dravanix.server.manager.template;

import com.dravanix.server.model.Template;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for managing {@link Template}s.
 */
public interface ITemplateManager {

    /**
     * Language code used when a requested language is not supported, and when a bundled resource
     * file name carries no language suffix; database lookups use it in lower case.
     */
    String DEFAULT_LANGUAGE = "en";

    /**
     * Retrieves all default templates from the application resources for the given type.
     *
     * @param templateType The template type to search for
     * @return The list of (default) templates
     * @implSpec the implementation may not modify the content of templates
     */
    List<Template> findAllDefaultTemplatesByType(int templateType);

    /**
     * Retrieves all persisted templates from the database.
     *
     * @return All templates persisted in the database.
     */
    List<Template> findAllTemplates();

    /**
     * @param templateType for which to find all names of writable notification templates.
     * @return All notification template names that are writable in format: { templateName, otherTemplateName, yetAnotherTemplate }
     */
    Set<String> findAllNamesOfWritableTemplates(int templateType);

    /**
     * Retrieve all available languages for a given template name and template type.
     *
     * @param templateType The template type to search for all languages.
     * @param templateName The template name to search for all languages.
     * @return A list with all available languages for the given template name and type.
     */
    List<String> findLanguagesByTemplateName(int templateType, String templateName);

    /**
     * Retrieves all supported languages of the given template names from the database.
     *
     * @param templateType  The template type to search for.
     * @param templateNames The template names to get the languages for.
     * @return The supported languages per template name.
     */
    Map<String, Set<String>> findLanguagesByTemplateNames(int templateType, Set<String> templateNames);

    /**
     * Return the password policy for the given language or the default language if the given language is not available.
     *
     * @param iso6391LanguageCode the language for which to return the password policy.
     * @return The password policy hint in the given language if available; the default language otherwise
     */
    String findPasswordPolicyHintByIso6391LanguageCode(String iso6391LanguageCode);

    /**
     * Return the SecuPass policy for the given language or the default language if the given language is not available.
     *
     * @param iso6391LanguageCode the language for which to return the SecuPass policy.
     * @return The SecuPass policy hint in the given language if available; the default language otherwise
     */
    String findSecupassPolicyHintByIso6391LanguageCode(String iso6391LanguageCode);

    /**
     * Return the login page information in the given language or the default language if the given language is not available.
     *
     * @param iso6391LanguageCode the language for which to return the login page information.
     * @return The login page information in the given language if available; otherwise, an empty string.
     */
    String findLoginPageInfoByIso6391LanguageCode(String iso6391LanguageCode);

    /**
     * Retrieves the template with the given name and language, falling back to the default language if the given
     * language is not supported.
     *
     * @param templateName The template name to check if it is available.
     * @param language     The language for the template (may be {@code null}).
     * @param templateType type of the given template(s)
     * @return The template with the given name or {@code null} if it was not found.
     */
    Template findTemplateByName(int templateType, String templateName, String language);

    /**
     * Replaces an existing disclaimer template with another one.
     *
     * @param template the new template, the previous template with the same name and the same language will be deleted.
     */
    void replaceDisclaimerTemplate(Template template);

    /**
     * Persist a template with the given template language and template name in the database.
     *
     * @param template template to persist
     */
    void registerTemplate(Template template);

}
