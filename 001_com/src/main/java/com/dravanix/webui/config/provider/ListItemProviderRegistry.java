/*
 * Builds a Spring-managed lookup from config property names to the provider that supplies the
 * selectable items for that property. The constructor receives each provider bean by qualifier and
 * registers it under every property key it serves, so one provider such as the group provider
 * backs many properties. Callers read the finished map through the Lombok-generated getter and
 * look a property up by its exact name; a property without an entry gets null from the HashMap,
 * meaning no item list is registered for it.
 */
package com.dravanix.webui.config.provider;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Lombok makes the field private and generates its getter, setter, equals, hashCode and toString;
 * as a component it is created once per application context.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
@Component
public class ListItemProviderRegistry {

    /**
     * Key is the full config property name, matched exactly and case-sensitively; value is the
     * provider for that property's items, filled only in the constructor.
     */
    Map<String, IListItemProvider> mappings = new HashMap<>();

    /**
     * Each qualifier must name an existing IListItemProvider bean or Spring cannot create this
     * component; adding a provider means adding both a parameter here and at least one put below.
     */
    public ListItemProviderRegistry(@Qualifier("logLevelFieldProvider") IListItemProvider logLevelFieldProvider,
            @Qualifier("syslogProtocolProvider") IListItemProvider syslogProtocolProvider,
            @Qualifier("charsetProvider") IListItemProvider charsetProvider,
            @Qualifier("groupProvider") IListItemProvider groupProvider,
            @Qualifier("timezoneProvider") IListItemProvider timezoneProvider,
            @Qualifier("fontProvider") IListItemProvider fontProvider,
            @Qualifier("tfaCodeGenerationProvider") IListItemProvider tfaCodeGenerationProvider,
            @Qualifier("tfaTypeProvider") IListItemProvider tfaTypeProvider,
            @Qualifier("languageProvider") IListItemProvider languageProvider,
            @Qualifier("accountCleanupTypeProvider") IListItemProvider accountCleanupTypeProvider,
            @Qualifier("level1PasswordProtectionModeProvider") IListItemProvider level1PasswordProtectionModeProvider,
            @Qualifier("userTimestampFieldProvider") IListItemProvider userTimestampFieldProvider,
            @Qualifier("securitySettingTypeProvider") IListItemProvider securitySettingTypeProvider,
            @Qualifier("captchaProviderProvider") IListItemProvider captchaProviderProvider,
            @Qualifier("startPageProvider") IListItemProvider startPageProvider) {

        // The five log appender level properties all share the one log level provider, so they
        // offer the same choices.
        mappings.put("dravanix.log.appender.root.level", logLevelFieldProvider);
        mappings.put("dravanix.log.appender.security.level", logLevelFieldProvider);
        mappings.put("dravanix.log.appender.dravanix.level", logLevelFieldProvider);
        mappings.put("dravanix.log.appender.persistence.level", logLevelFieldProvider);
        mappings.put("dravanix.log.appender.storage.level", logLevelFieldProvider);
        // A put with an existing key would replace the earlier provider, so each property name
        // must appear only once; the list below has no repeats.
        mappings.put("dravanix.log.appender.syslog.protocol", syslogProtocolProvider);
        mappings.put("dravanix.notification.template.email.language", languageProvider);
        mappings.put("dravanix.tfa.type", tfaTypeProvider);
        mappings.put("dravanix.captcha.provider", captchaProviderProvider);
        mappings.put("dravanix.tfa.code.generation", tfaCodeGenerationProvider);
        // All properties that hold one or more group names use the group provider, including
        // sign-up, autocompletion, cleanup, sharing and user admin settings.
        mappings.put("dravanix.signUp.default.group.recipient.delivery", groupProvider);
        mappings.put("dravanix.signUp.default.group.dataroom.invitation.signup", groupProvider);
        mappings.put("dravanix.recipient.autocompletion.groups", groupProvider);
        mappings.put("dravanix.signUp.default.group", groupProvider);
        mappings.put("dravanix.disclaimer.default.language", languageProvider);
        // Timezone and charset properties get their own providers, separate from the language
        // provider used for template and disclaimer languages.
        mappings.put("dravanix.notification.template.date.timezone", timezoneProvider);
        mappings.put("dravanix.email.charset", charsetProvider);
        mappings.put("dravanix.account.cleanup.type", accountCleanupTypeProvider);
        mappings.put("dravanix.delivery.level1.passwordProtection.mode", level1PasswordProtectionModeProvider);
        mappings.put("dravanix.account.cleanup.includeGroups", groupProvider);
        mappings.put("dravanix.account.cleanup.notifyGroups", groupProvider);
        mappings.put("dravanix.ldap.default.groups", groupProvider);
        // The LDAP default group property is registered for the unnumbered entry and for each
        // numbered entry 01 to 09; a tenth numbered entry would have no provider until a put is
        // added.
        mappings.put("dravanix.ldap.01.default.groups", groupProvider);
        mappings.put("dravanix.ldap.02.default.groups", groupProvider);
        mappings.put("dravanix.ldap.03.default.groups", groupProvider);
        mappings.put("dravanix.ldap.04.default.groups", groupProvider);
        mappings.put("dravanix.ldap.05.default.groups", groupProvider);
        mappings.put("dravanix.ldap.06.default.groups", groupProvider);
        mappings.put("dravanix.ldap.07.default.groups", groupProvider);
        mappings.put("dravanix.ldap.08.default.groups", groupProvider);
        mappings.put("dravanix.ldap.09.default.groups", groupProvider);
        mappings.put("dravanix.shares.invitation.forbidden.groups", groupProvider);
        mappings.put("dravanix.saml.default.groups", groupProvider);
        // The three CSS font family properties share the font provider, so headings, menu and
        // content choose from the same list.
        mappings.put("dravanix.layout.css.font.fontFamilyHeadings", fontProvider);
        mappings.put("dravanix.layout.css.font.menuFontFamily", fontProvider);
        mappings.put("dravanix.layout.css.font.fontFamilyContent", fontProvider);
        // The cleanup check field takes its items from the user timestamp field provider, and the
        // default security setting from the security setting type provider.
        mappings.put("dravanix.account.cleanup.check.field.name", userTimestampFieldProvider);
        mappings.put("dravanix.default.security.setting", securitySettingTypeProvider);
        mappings.put("dravanix.userAdmin.restrict.groups", groupProvider);
        // The start page property is the last registration; once the constructor returns the map
        // holds every property-to-provider pair.
        mappings.put("dravanix.layout.startPage", startPageProvider);
    }
}
