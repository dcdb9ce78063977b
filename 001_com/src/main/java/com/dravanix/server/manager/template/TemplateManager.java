/*
 * Serves templates from two sources: text files bundled on the classpath, and rows in the template
 * repository. Type 1 selects the disclaimer folder and type 2 the hint folder. Each folder's files
 * are parsed once into immutable DefaultTemplate records, cached under the folder name in a
 * concurrent map, and turned into new Template objects on every call. Database lookups resolve the
 * language through the language resolver before querying, and the hint lookups reuse that path
 * with fixed names. clearDefaultTemplateCache makes the next default lookup read the files again.
 */
package com.dravanix.server.manager.template;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.ITemplate;
import com.dravanix.resolver.IResource;
import com.dravanix.resolver.PathResourceReference;
import com.dravanix.resolver.SpringResourceResolver;
import com.dravanix.server.model.Template;
import com.dravanix.server.persistence.misc.ITemplateRepository;
import com.dravanix.util.Assert;
import com.dravanix.webui.i18n.I18nLanguageResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The default-template cache is the only state that changes after construction; everything else is
 * injected once.
 */
@Log4j2
@Component
public class TemplateManager implements ITemplateManager {

    /**
     * Number of characters taken as the language code after the first underscore, for example 'de'
     * in 'Hint_de.txt'.
     */
    private static final int LANGUAGE_SCHEME_LENGTH = 2;
    /**
     * The first occurrence of this separator in a resource file name divides the template name
     * from its language code.
     */
    private static final String SUFFIX_SEPARATOR = "_";

    private final SpringResourceResolver resourceResolver;
    private final ITemplateRepository templateRepository;
    private final LoadConfigService loadConfigService;
    private final I18nLanguageResolver languageResolver;
    /**
     * Glob patterns resolving to the *txt files of the disclaimer and hint folders, chosen for
     * template types 1 and 2 respectively.
     */
    private final PathResourceReference disclaimerTemplateHomePath;
    private final PathResourceReference hintTemplateHomePath;

    /*
     * Default templates cached per template folder name
     */
    private final Map<String, List<DefaultTemplate>> cachedDefaultTemplates = new ConcurrentHashMap<>();

    public TemplateManager(SpringResourceResolver resourceResolver, ITemplateRepository templateRepository,
                           LoadConfigService loadConfigService, I18nLanguageResolver languageResolver,
                           @Value("classpath:META-INF/config/templates/disclaimer/*txt") PathResourceReference disclaimerTemplateHomePath,
                           @Value("classpath:META-INF/config/templates/hint/*txt") PathResourceReference hintTemplateHomePath) {
        this.resourceResolver = resourceResolver;
        this.templateRepository = templateRepository;
        this.loadConfigService = loadConfigService;
        this.languageResolver = languageResolver;
        this.disclaimerTemplateHomePath = disclaimerTemplateHomePath;
        this.hintTemplateHomePath = hintTemplateHomePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Template> findAllDefaultTemplatesByType(int templateType) {
        final PathResourceReference templateHomePath;
        final String folderName;
        // Type 1 maps to the disclaimer folder and type 2 to the hint folder; the folder name
        // doubles as the cache key, and any other type fails before the cache is touched.
        switch (templateType) {
            case 1 -> {
                templateHomePath = disclaimerTemplateHomePath;
                folderName = "disclaimer";
            }
            case 2 -> {
                templateHomePath = hintTemplateHomePath;
                folderName = "hint";
            }
            default -> throw new IllegalArgumentException("No such template type '" + templateType + "'!");
        }

        final String cacheKey = folderName;
        List<DefaultTemplate> cachedTemplates = cachedDefaultTemplates.get(cacheKey);
        // A missing entry and an empty entry both trigger loading, so a folder that yields no
        // files is resolved again on every call; two concurrent callers may both load, and the
        // later put replaces the earlier one.
        if (CollectionUtils.isEmpty(cachedTemplates)) {
            List<IResource> templateResources;
            try {
                templateResources = resourceResolver.resolve(templateHomePath);
            } catch (IOException e) {
                throw new IllegalArgumentException("Template home [" + templateHomePath + "] is not a valid folder!", e);
            }

            List<DefaultTemplate> templates = new ArrayList<>();
            for (final IResource templateResource : templateResources) {
                final String templateName = retrieveTemplateName(templateResource);
                final String templateLanguage = retrieveTemplateLanguage(templateResource);
                // The encoding is read from configuration for each file, so every body is decoded
                // with the current value of dravanix.encoding.default.
                final String defaultEncoding = loadConfigService.loadValueString("dravanix.encoding.default");
                final String templateBody = retrieveTemplateBody(templateResource, defaultEncoding);
                templates.add(new DefaultTemplate(templateName, templateLanguage, templateType, templateBody));
            }
            cachedTemplates = List.copyOf(templates); // make unmodifiable
            cachedDefaultTemplates.put(cacheKey, cachedTemplates);
        }
        // Every call builds new Template instances from the cached records, so callers can modify
        // what they receive without affecting the cache or each other.
        return cachedTemplates.stream().map(DefaultTemplate::toTemplate).toList();
    }

    /**
     * Immutable snapshot of one parsed default file, kept separate from Template so the cache
     * holds only values that cannot change.
     */
    private record DefaultTemplate(String name, String language, int type, String content) {
        Template toTemplate() {
            return new Template(name, language, type, content);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> findAllNamesOfWritableTemplates(int templateType) {
        // Reads every persisted template and filters in memory by type and the writable flag. The
        // set removes repeated names from per-language rows. Like findAllTemplates, this yields an
        // empty result when the table is empty.
        return findAllTemplates()
                .stream()
                .filter(template -> template.getTemplateType() == templateType && template.isWritableByUser())
                .map(ITemplate::getTemplateName)
                .collect(Collectors.toSet());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Template> findAllTemplates() {
        // An empty repository yields an empty list, so callers work before any templates are
        // persisted.
        final List<Template> templates = Collections.unmodifiableList(templateRepository.findAll());
        if (templates.isEmpty()) {
            return Collections.emptyList();
        }
        return templates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> findLanguagesByTemplateName(int templateType, String templateName) {
        return templateRepository.findAllLanguagesByTemplateNameAndType(templateName, templateType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Set<String>> findLanguagesByTemplateNames(int templateType, Set<String> templateNames) {
        // Groups the repository's name and language pairs into one set of languages per name; in
        // this first pass, a requested name without any language gets no entry.
        final Map<String, Set<String>> templateLanguages = new HashMap<>();
        final Iterable<ITemplateRepository.TemplateLanguage> repositoryTemplateLanguages =
                templateRepository.findLanguagesByTypeAndTemplateNames(templateType, templateNames);
        for (ITemplateRepository.TemplateLanguage templateLanguage : repositoryTemplateLanguages) {
            Set<String> templateNameLanguages =
                    templateLanguages.computeIfAbsent(templateLanguage.getTemplateName(), key -> new HashSet<>());
            templateNameLanguages.add(templateLanguage.getLanguage());
        }

        /*
         * If the repository returned languages for template names that were not requested, query the database for
         * each template name separately.
         */
        if (!templateNames.containsAll(templateLanguages.keySet())) {
            templateLanguages.clear();
            for (final String templateName : templateNames) {
                templateLanguages.put(templateName,
                        new HashSet<>(findLanguagesByTemplateName(templateType, templateName)));
            }
        }
        return templateLanguages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String findPasswordPolicyHintByIso6391LanguageCode(String iso6391LanguageCode) {
        // Type 2 is the hint type; a missing template yields an empty string instead of null.
        final Template result =
                findTemplateByName(2, "PasswordPolicyHint", iso6391LanguageCode);
        if (result != null) {
            return result.getContent();
        } else {
            return "";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String findSecupassPolicyHintByIso6391LanguageCode(String iso6391LanguageCode) {
        final Template result =
                findTemplateByName(2, "SecupassPolicyHint", iso6391LanguageCode);
        if (result != null) {
            return result.getContent();
        } else {
            return "";
        }
    }

    @Override
    public String findLoginPageInfoByIso6391LanguageCode(String iso6391LanguageCode) {
        final Template result =
                findTemplateByName(2, "LoginPageInfo", iso6391LanguageCode);
        // Unlike the two policy hints, a template whose content is null also yields an empty
        // string.
        if (result != null && result.getContent() != null) {
            return result.getContent();
        } else {
            return "";
        }
    }

    @Override
    public Template findTemplateByName(int templateType, String templateName, String language) {
        // Fails before any lookup when the name is null or empty.
        Assert.notNullOrEmpty(templateName, "Template name may not be empty or null!");
        String checkedLanguage = language;
        // Any language the resolver does not support falls back to DEFAULT_LANGUAGE, and the
        // result is then lowercased; for example, a supported 'DE' is queried as 'de'.
        if (!languageResolver .isLanguageSupported(language)) {
            checkedLanguage = DEFAULT_LANGUAGE;
        }
        checkedLanguage = checkedLanguage.toLowerCase();
        final Template template =
                templateRepository.findFirstByTemplateNameAndLanguageAndType(templateName, checkedLanguage,
                        templateType);
        // A miss is only logged, and null is passed on for the caller to handle.
        if (template == null) {
            log.warn("No template found for type '{}', template name '{}', language '{}'", templateType, templateName,
                    checkedLanguage);
        }
        return template;
    }

    /**
     * Drops every cached folder so the next findAllDefaultTemplatesByType call reads the files
     * again.
     */
    public void clearDefaultTemplateCache() {
        cachedDefaultTemplates.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    @Override
    public void registerTemplate(Template template) {
        // Saves the given instance as passed; the log line is written only after the save returns.
        templateRepository.save(template);
        log.info("Registering template {}", template.getTemplateName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void replaceDisclaimerTemplate(Template template) {
        // The existing row is found through findTemplateByName with type 1, so the language is
        // resolved the same way as in lookups; the delete and the following save run inside this
        // method's transaction.
        Template dbTemplate = findTemplateByName(1, template.getTemplateName(), template.getLanguage());
        templateRepository.delete(dbTemplate);
        // A new Template is built from the argument's name, language, type and content, so the
        // caller's instance itself is not the one handed to the repository.
        registerTemplate(new Template(template.getTemplateName(), template.getLanguage(), template.getTemplateType(), template.getContent()));
    }

    /*
     * Retrieves the template body from the given template resource
     */
    private String retrieveTemplateBody(final IResource templateResource, final String templateEncoding) {
        // Try-with-resources closes the stream; read failures surface as IllegalArgumentException
        // naming the resource path.
        try (final InputStream stream = templateResource.openInputStream()) {
            return IOUtils.toString(stream, templateEncoding);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Could not read from [" + templateResource.getAbsolutePath() + "]!", e);
        }
    }

    /*
     * Retrieves the template language from the given template resource in the format TEMPLATENAME_LANG.suffix
     */
    private String retrieveTemplateLanguage(final IResource templateResource) {
        String resourceName = templateResource.getName();
        // Without an underscore, indexOf gives -1, so position is 0 and DEFAULT_LANGUAGE is
        // chosen; for 'PasswordPolicyHint_de.txt' the underscore is at 18, so characters 19 and 20
        // give 'de'.
        int position = resourceName.indexOf(SUFFIX_SEPARATOR) + 1;
        return position == 0 ? DEFAULT_LANGUAGE :
                resourceName.substring(position, position + LANGUAGE_SCHEME_LENGTH);
    }

    /*
     * Retrieves the template name from the given template resource in the format TEMPLATENAME_LANG.suffix
     */
    private String retrieveTemplateName(final IResource templateResource) {
        String resourceName = templateResource.getName();
        // Splits at the first underscore, or at the first dot when there is none:
        // 'Disclaimer_fr.txt' and 'Disclaimer.txt' both give 'Disclaimer', and a name with several
        // underscores is cut at the first one.
        int separatorPosition = resourceName.indexOf(SUFFIX_SEPARATOR);
        if (separatorPosition < 0) {
            separatorPosition = resourceName.indexOf('.');
        }
        final String name = resourceName.substring(0, separatorPosition);
        // A file name starting with the separator or a dot, such as '_en.txt', yields no name and
        // is rejected.
        if (name.isEmpty()) {
            throw new IllegalArgumentException(
                    "Template name is not in correct format: TEMPLATENAME_LANG.SUFFIX or TEMPLATENAME.SUFFIX");
        }
        return name;
    }

}
