/*
 * What the notifications read from the configuration, in the form they need it: the base URL and
 * links below it, the default language, the subject prefix, the sender address and the settings
 * that shape the mails. Every call reads the configuration anew, so a changed setting applies to
 * the next mail.
 */
package com.dravanix.notification.domain.template.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.TemplateConfigData;
import com.dravanix.notification.domain.template.model.UrlReference;

import io.vavr.control.Either;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public class ConfigManagerAdapter {

    private static final String BASE_URL = "dravanix.base.url";

    private final IConfigManager configManager;

    /**
     * Fails with IllegalStateException when the configured base URL is no http or https URL, as
     * no mail can link to the server then.
     */
    public TemplateConfigData getTemplateConfigData() {
        Either<ArgumentRelatedValidationErrors, HttpReference> baseUrl = HttpReference.from(getBaseUrl());
        if (Result.hasFailed(baseUrl)) {
            throw new IllegalStateException("The configured base URL is no http(s) URL: " + Result.getFailure(baseUrl));
        }
        UrlReference baseUrlReference = (UrlReference) Result.getSuccess(baseUrl);
        String title = configManager.findValueString("dravanix.layout.webui.title");
        return new TemplateConfigData(
                baseUrlReference,
                StringUtils.isNotBlank(title) ? title : baseUrlReference.getUri().getHost(),
                StringUtils.defaultIfBlank(configManager.findValueString("dravanix.layout.email.link.color"), "#1f6feb"),
                StringUtils.trimToNull(configManager.findValueString("dravanix.support.url")),
                StringUtils.trimToNull(configManager.findValueString("dravanix.sitenotice.url")),
                StringUtils.trimToNull(configManager.findValueString("dravanix.privacy.url")));
    }

    /**
     * The base URL without trailing slashes, e.g. "https://files.example.org".
     */
    public String getBaseUrl() {
        return StringUtils.stripEnd(StringUtils.trimToEmpty(configManager.findValueString(BASE_URL)), "/");
    }

    /**
     * The configured notification language, English when none is set.
     */
    public Locale getDefaultLanguage() {
        String language = configManager.findValueString("dravanix.notification.template.email.language");
        return StringUtils.isNotBlank(language) ? Locale.forLanguageTag(language.trim()) : Locale.ENGLISH;
    }

    /**
     * Puts the configured subject prefix and a space before the subject; without a prefix the
     * subject stays as it is. Prefix "[Files]" and "Reset" give "[Files] Reset".
     */
    public String createPrefixedSubject(String subject) {
        String prefix = configManager.findValueString("dravanix.email.subject.prefix");
        return StringUtils.isNotBlank(prefix) ? prefix.trim() + " " + subject : subject;
    }

    /**
     * A link to a path of the server: "/login" gives "https://files.example.org/login", and the
     * empty path the base URL itself.
     */
    public Either<ArgumentRelatedValidationErrors, HttpReference> createRelativeLink(String relativePath) {
        return HttpReference.from(getBaseUrl() + relativePath);
    }

    public String getCustomerStatsEmail() {
        return configManager.findValueString("dravanix.trial.period.customer.stats.email");
    }

    public boolean getHideAttachmentsEnabled() {
        return configManager.findValueBooleanPrimitive("dravanix.delivery.email.hide.attachments");
    }

    /**
     * The address the server's mails come from: the configured sender, else "noreply@" and the
     * host of the base URL.
     */
    public String getSenderAddress() {
        String sender = configManager.findValueString("dravanix.email.sender");
        return StringUtils.isNotBlank(sender) ? sender.trim() : "noreply@" + getTemplateConfigData().getBaseUrl().getUri().getHost();
    }
}
