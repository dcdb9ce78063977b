/*
 * One-time startup step that swaps the old default PasswordPolicyHint texts in English, German and
 * French for the current default texts. It acts only while getSecuPassRegex returns the stock
 * PASSWORD_POLICY_REGEX. doInit indexes the installed and the default hint templates by language.
 * For each language it replaces the content only when that content still equals the old default
 * exactly, and then registers the changed template.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.model.ITemplate;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.Template;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(21)
@Component
public class AdjustPasswordPolicyTemplateHintStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {

    ITemplateManager templateManager;

    private ISecurityManager securityManager;

    public AdjustPasswordPolicyTemplateHintStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig) {
        super(loadConfig, storeConfig, "dravanix.init.adjust.password.policy.template.hint");
    }

    @Autowired
    public void setTemplateManager(@Qualifier("templateManager") ITemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    @Autowired
    public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    protected void doInit() throws IOException {
        // Names must equal PasswordPolicyHint exactly, case included. Both maps below are built
        // with toMap, which throws IllegalStateException if two matching templates share a
        // language.
        Predicate<ITemplate> passwordPolicyHintTemplate = template -> template.getTemplateName().equals("PasswordPolicyHint");

        // if the customer changed the policy regex, then don't adapt the hint text
        if (!Objects.equals(securityManager.getSecuPassRegex(), PASSWORD_POLICY_REGEX)) {
            // Any other regex, null included, ends the step before any template is read.
            return;
        }
        // get the current password hint texts in all languages that are set in the system
        Map<String, Template> currentPasswordHintTexts = templateManager.findAllTemplates().stream()
                .filter(passwordPolicyHintTemplate).collect(Collectors.toMap(ITemplate::getLanguage, Function.identity()));
        // get the default password hint texts in all languages
        Map<String, Template> defaultPasswordHintTexts = templateManager.findAllDefaultTemplatesByType(2).stream()
                .filter(passwordPolicyHintTemplate).collect(Collectors.toMap(ITemplate::getLanguage, Function.identity()));

        // for all three default languages, replace the old default password hint texts with the new default
        // password hint texts, unless the customer changed them.
        String oldPasswordHintEN = "At the moment there are no password policies set.";
        // The German old default ends with a newline while the English and French ones do not. The
        // comparison is exact, so that trailing character must match too.
        String oldPasswordHintDE = "Es sind derzeit keine Passwort-Richtlinien gesetzt.\n";
        String oldPasswordHintFR = "Aucune directive de sécurité concernant le mot de passe n'est actuellement définie.";
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentPasswordHintTexts, defaultPasswordHintTexts, "en",
                oldPasswordHintEN);
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentPasswordHintTexts, defaultPasswordHintTexts, "de",
                oldPasswordHintDE);
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentPasswordHintTexts, defaultPasswordHintTexts, "fr",
                oldPasswordHintFR);
    }

    private void changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(
            Map<String, Template> currentlySetHintsByLanguage, Map<String, Template> newHintsByLanguage,
            String language, String oldDefaultHint) {
        // Both maps must hold an entry for the language. The hint is replaced only if its content
        // still equals the old default character for character, so an English hint edited by even
        // one word keeps its text.
        Template currentHintTemplate = currentlySetHintsByLanguage.get(language);
        if (currentHintTemplate.getContent().equals(oldDefaultHint)) {
            currentHintTemplate.setTemplateContent(newHintsByLanguage.get(language).getContent());
            // Only templates whose content was replaced are handed to registerTemplate.
            templateManager.registerTemplate(currentHintTemplate);
        }
    }

    /**
     * Accepts 8 to 100 characters overall, with at least one lowercase letter, one uppercase
     * letter, one digit, and one character that is neither a word character nor whitespace.
     */
    private static final String PASSWORD_POLICY_REGEX = "^(?=.{8,100}$)(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^\\w\\s]).*";
}
