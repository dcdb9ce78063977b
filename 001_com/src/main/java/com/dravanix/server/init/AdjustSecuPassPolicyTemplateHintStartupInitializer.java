/*
 * One-time startup step that moves the SecupassPolicyHint templates in English, German and French
 * from the old default text to the current default, leaving customised texts alone. It does
 * nothing unless getSecuPassRegex returns the stock PASSWORD_POLICY_REGEX. Otherwise doInit builds
 * language-keyed maps of the installed and the default hints, and rewrites each language whose
 * content equals the old default exactly.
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

@Order(22)
@Component
public class AdjustSecuPassPolicyTemplateHintStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {

    ITemplateManager templateManager;

    private ISecurityManager securityManager;

    public AdjustSecuPassPolicyTemplateHintStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig) {
        super(loadConfig, storeConfig, "dravanix.init.adjust.secupass.policy.template.hint");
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
        // if the customer is using a custom SecuPass regex, the hint text is not updated.
        if (!Objects.equals(securityManager.getSecuPassRegex(), PASSWORD_POLICY_REGEX)) {
            // Objects.equals also treats a null regex as a mismatch, so the step ends without
            // reading any template.
            return;
        }

        // Names must match exactly, case included. The maps built with toMap throw
        // IllegalStateException if two matching templates share a language.
        Predicate<ITemplate> secupassPasswordHintTemplate = template -> template.getTemplateName().equals("SecupassPolicyHint");
        Map<String, Template> currentSecupassPolicyHints = templateManager.findAllTemplates().stream()
                .filter(secupassPasswordHintTemplate)
                .collect(Collectors.toMap(ITemplate::getLanguage, Function.identity()));
        Map<String, Template> newSecupassPolicyHints = templateManager.findAllDefaultTemplatesByType(2).stream()
                .filter(secupassPasswordHintTemplate)
                .collect(Collectors.toMap(ITemplate::getLanguage, Function.identity()));
        // All three old defaults end with a newline, and the exact comparison below needs it to
        // match as well.
        String oldDefaultEN = "The SecuPass must be at maximum 100 characters long.\n";
        String oldDefaultDE = "Der SecuPass darf maximal 100 Zeichen lang sein.\n";
        String oldDefaultFR = "Le SecuPass peut comporter un maximum de 100 caractères.\n";
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentSecupassPolicyHints, newSecupassPolicyHints, "en", oldDefaultEN);
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentSecupassPolicyHints, newSecupassPolicyHints, "de", oldDefaultDE);
        changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(currentSecupassPolicyHints, newSecupassPolicyHints, "fr", oldDefaultFR);
    }

    private void changeToNewDefaultPasswordPolicyTextWhenCustomerHasNotChangedTheHintText(Map<String, Template> currentSecupassPolicyHints, Map<String, Template> newSecupassPolicyHints, String language, String oldDefault) {
        // Both maps must have the language. For example, a French hint still reading the old text
        // is replaced by the French default, while any edited text is kept.
        Template currentSecupassPolicyHint = currentSecupassPolicyHints.get(language);
        if (currentSecupassPolicyHint.getContent().equals(oldDefault)) {
            Template newSecupassPolicyHint = newSecupassPolicyHints.get(language);
            currentSecupassPolicyHint.setTemplateContent(newSecupassPolicyHint.getContent());
            // Only hints whose content was replaced are handed to registerTemplate.
            templateManager.registerTemplate(currentSecupassPolicyHint);
        }
    }

    /**
     * Accepts 8 to 100 characters, with a lowercase letter, an uppercase letter, a digit, and a
     * character that is neither a word character nor whitespace.
     */
    private static final String PASSWORD_POLICY_REGEX = "^(?=.{8,100}$)(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9])(?=.*[^\\w\\s]).*";
}
