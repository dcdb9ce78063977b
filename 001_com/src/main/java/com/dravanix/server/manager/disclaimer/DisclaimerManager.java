/*
 * Finds the login and download disclaimer texts as templates, turns a text into its hash and
 * checks a user's stored acceptances against a hash. Every text lookup goes through
 * findDisclaimerText, which swaps a blank language for the configured default. The hash methods
 * chain a text lookup into hash(), so a missing or blank text yields a null hash.
 * hasUserAcceptedDisclaimer treats a null hash as not accepted.
 */
package com.dravanix.server.manager.disclaimer;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.model.IDisclaimerAcceptedDescriptor.DisclaimerType;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.Template;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Disclaimer texts are the disclaimer templates (type 1) named LoginDisclaimer and DownloadDisclaimer, one per
 * language. A text is identified by the SHA-512 hex of its content, so an acceptance stops counting once the text
 * changes.
 */
@Component("disclaimerManager")
@RequiredArgsConstructor
public class DisclaimerManager implements IDisclaimerManager {

    /**
     * Passed with every template lookup; together with one of the two names below it selects a
     * disclaimer template.
     */
    private static final int DISCLAIMER_TEMPLATE_TYPE = 1;
    private static final String LOGIN_DISCLAIMER_TEMPLATE = "LoginDisclaimer";
    private static final String DOWNLOAD_DISCLAIMER_TEMPLATE = "DownloadDisclaimer";

    private final ITemplateManager templateManager;
    private final LoadConfigService loadConfigService;
    private final IUserRepository userRepository;

    @Override
    public String getDefaultDisclaimerLanguage() {
        // Falls back to the template manager's default language when the configuration has no
        // value for this key.
        return loadConfigService.loadValueStringOrDefault("dravanix.disclaimer.default.language",
                ITemplateManager.DEFAULT_LANGUAGE);
    }

    @Override
    public String findLoginDisclaimer(final String language) {
        return findDisclaimerText(LOGIN_DISCLAIMER_TEMPLATE, language);
    }

    @Override
    public String findDownloadDisclaimer(final String language) {
        return findDisclaimerText(DOWNLOAD_DISCLAIMER_TEMPLATE, language);
    }

    @Override
    public String findDownloadDisclaimerByDefaultLocale() {
        // Uses the configured default language only, never a user's language.
        return findDisclaimerText(DOWNLOAD_DISCLAIMER_TEMPLATE, getDefaultDisclaimerLanguage());
    }

    @Override
    public String findLoginDisclaimerHashForUser(final IUser user) {
        // A user with a blank language is hashed against the default-language text, through
        // findDisclaimerText.
        return hash(findLoginDisclaimer(user.getLanguage()));
    }

    @Override
    public String findDownloadDisclaimerHashForUser(final IUser user) {
        return hash(findDownloadDisclaimer(user.getLanguage()));
    }

    @Override
    public String findDefaultDownloadDisclaimerHash() {
        return hash(findDownloadDisclaimerByDefaultLocale());
    }

    /**
     * Reads the user's acceptances from the database, so a user loaded before an acceptance sees it.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean hasUserAcceptedDisclaimer(final IUser user, final String disclaimerHash,
                                             final DisclaimerType disclaimerType, final String language) {
        // A user without an id has no row to read acceptances from. A null or empty hash, meaning
        // no disclaimer text, also counts as not accepted.
        if (user == null || user.getId() == null || StringUtils.isEmpty(disclaimerHash)) {
            return false;
        }
        // The Optional becomes a stream of zero or one descriptor collections, so a user missing
        // from the database gives false.
        return userRepository.findById(user.getId())
                .map(User::getDisclaimerAcceptedDescriptors)
                .stream()
                .flatMap(descriptors -> descriptors.stream())
                .anyMatch(descriptor -> isAcceptance(descriptor, disclaimerHash, disclaimerType, language));
    }

    private static boolean isAcceptance(final IDisclaimerAcceptedDescriptor descriptor, final String disclaimerHash,
                                        final DisclaimerType disclaimerType, final String language) {
        // The type is compared by its int value. A blank language matches any stored language;
        // otherwise case does not matter, so "DE" matches a stored "de". A stored null language
        // never matches a given one.
        return descriptor.getAcceptedDisclaimerType() == disclaimerType.getValue()
                && disclaimerHash.equals(descriptor.getDisclaimerHash())
                && (StringUtils.isBlank(language) || language.equalsIgnoreCase(descriptor.getLanguage()));
    }

    private String findDisclaimerText(final String templateName, final String language) {
        // Blank covers null, the empty string and whitespace only.
        final String languageToUse = StringUtils.isBlank(language) ? getDefaultDisclaimerLanguage() : language;
        final Template template = templateManager.findTemplateByName(DISCLAIMER_TEMPLATE_TYPE, templateName,
                languageToUse);
        // A missing template gives a null text, which hash() turns into a null hash.
        return template == null ? null : template.getContent();
    }

    /**
     * SHA-512 hex of the text, 128 characters; null for a blank text, which means there is no disclaimer.
     */
    private static String hash(final String disclaimerText) {
        if (StringUtils.isBlank(disclaimerText)) {
            return null;
        }
        try {
            // The text is encoded as UTF-8, so its hash does not depend on the platform charset.
            // The 64-byte digest becomes 128 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512")
                    .digest(disclaimerText.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception so that callers of hash() need not declare it.
            throw new IllegalStateException("SHA-512 is required but unavailable", e);
        }
    }
}
