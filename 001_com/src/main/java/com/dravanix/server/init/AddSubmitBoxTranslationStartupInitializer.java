/*
 * One-time startup step, configured by a language code, a display name and a translation factory,
 * that adds that language's translation to the SubmitBox template. doInit wraps addTranslation,
 * which loads the template and stops if the language is already present. It then asks
 * translationForDefaultTemplate whether the template still has the stock shape; only then does it
 * store the factory's translation. Every check that fails leaves the template untouched and only
 * logs why.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.model.customfield.CustomFieldFile;
import com.dravanix.server.model.customfield.CustomFieldTextfield;
import com.dravanix.server.model.customfield.SecuFormCustomField;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Adds a translation to the default system template of the SubmitBox.
 * <p>
 * It is only added when the SubmitBox still carries its stock base fields ({@code Message} and {@code Files}) and a
 * German translation matching the stock one (labelling them {@code Nachricht} and {@code Dateien}). Otherwise the
 * template was customised and the translation is not added.
 */
public abstract class AddSubmitBoxTranslationStartupInitializer extends BaseOneTimeStartupInitializer {

    private static final String GERMAN = "de";
    /**
     * One shared mapper parses the German messages JSON for every subclass.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    /**
     * getClass() names the logger after the concrete language subclass.
     */
    private final Logger log = LogManager.getLogger(getClass());
    private final ISecuFormManager secuFormManager;
    private final String languageCode;
    private final String languageName;
    /**
     * Receives the message field uuid first and the files field uuid second, matching the apply
     * call in translationForDefaultTemplate.
     */
    private final BiFunction<String, String, ? extends ISecuFormTranslation> translationFactory;

    protected AddSubmitBoxTranslationStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig,
                                                        ISecuFormManager secuFormManager, String enabledConfigKey, String languageCode,
                                                        String languageName,
                                                        BiFunction<String, String, ? extends ISecuFormTranslation> translationFactory) {
        super(loadConfig, storeConfig, enabledConfigKey);
        this.secuFormManager = secuFormManager;
        this.languageCode = languageCode;
        this.languageName = languageName;
        this.translationFactory = translationFactory;
    }

    @Override
    protected void doInit() {
        // a failure is logged and the step is scheduled again for the next startup
        try {
            addTranslation();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, so doInit returns normally after such a failure.
            setShouldRetryOnNextStartup(true);
            log.error("Failed to add the {} translation to the SubmitBox template; retrying on the next startup.",
                    languageName, e);
        }
    }

    private void addTranslation() {
        final ISecuForm submitBoxSecuForm;
        try {
            submitBoxSecuForm = secuFormManager.getSubmitBoxSecuForm();
        } catch (IllegalArgumentException e) {
            // A missing template surfaces here as IllegalArgumentException, and the step ends
            // without flagging a retry.
            log.info("No SubmitBox template yet; it will be created with a {} translation.", languageName);
            return;
        }
        // Matching uses the exact language code, so a run after a successful one stops here.
        final boolean alreadyTranslated = submitBoxSecuForm.getTranslations().stream()
                .anyMatch(translation -> languageCode.equals(translation.getLanguage()));
        if (alreadyTranslated) {
            log.info("SubmitBox template [{}] already has a {} translation.", submitBoxSecuForm.getUuid(), languageName);
            return;
        }
        final var translation = translationForDefaultTemplate(submitBoxSecuForm);
        if (translation.isEmpty()) {
            log.info("SubmitBox template [{}] was customised; not adding a {} translation.", submitBoxSecuForm.getUuid(), languageName);
            return;
        }
        secuFormManager.createOrUpdateSecuFormTranslation(translation.get(), submitBoxSecuForm.getUuid());
        log.info("Added the {} translation to SubmitBox template [{}].", languageName, submitBoxSecuForm.getUuid());
    }

    /**
     * Provides the translation to add, if the template carries exactly the stock base fields and a stock German
     * translation — an empty result means the template was customised.
     */
    private Optional<ISecuFormTranslation> translationForDefaultTemplate(ISecuForm template) {
        // Keys the template's custom fields by uuid, so the uuids named in the German messages can
        // be resolved.
        final Map<String, ISecuFormCustomField> fieldsByUuid = new HashMap<>();
        for (ISecuFormCustomField field : template.getCustomFields()) {
            fieldsByUuid.put(field.getUuid(), field);
        }
        final var germanTranslation = template.getTranslations().stream()
                .filter(translation -> GERMAN.equals(translation.getLanguage()))
                .findFirst();
        // A template without a German translation, or with other than exactly two custom fields,
        // counts as customised.
        if (germanTranslation.isEmpty() || fieldsByUuid.size() != 2) {
            return Optional.empty();
        }
        final JsonNode messages;
        try {
            // Messages that are not valid JSON also count as customised, rather than failing the
            // step.
            messages = JSON.readTree(germanTranslation.get().getMessages());
        } catch (JacksonException e) {
            return Optional.empty();
        }
        // path() yields a missing node for an absent key, and isEmpty() treats that as empty.
        // These sections therefore pass when absent or empty and fail when they hold anything.
        if (!messages.path("processPages").isEmpty() || !messages.path("layout").isEmpty()) {
            return Optional.empty();
        }
        // each custom field label may only carry the field name; the labels are mapped to the field uuids
        final Map<String, String> uuidsByName = new HashMap<>();
        // Each property under customfields is keyed by a field uuid and must hold exactly one
        // entry, name. A repeated name overwrites the earlier uuid, and the size check below then
        // rejects the template.
        for (var field : messages.path("customfields").properties()) {
            final JsonNode label = field.getValue();
            if (label.size() != 1 || !label.has("name")) {
                return Optional.empty();
            }
            uuidsByName.put(label.path("name").asString(), field.getKey());
        }
        final String messageUuid = uuidsByName.get("Nachricht");
        final String filesUuid = uuidsByName.get("Dateien");
        // For example, customfields {u1:{name:Nachricht}, u2:{name:Dateien}} with fields u1 and u2
        // gives messageUuid u1 and filesUuid u2. If a label is missing, get returns null, and the
        // default hasStockBaseFields rejects the null field.
        if (uuidsByName.size() != 2
                 || !hasStockBaseFields(fieldsByUuid.get(messageUuid), fieldsByUuid.get(filesUuid))) {
            return Optional.empty();
        }
        return Optional.of(translationFactory.apply(messageUuid, filesUuid));
    }

    /**
     * Decides whether the two custom fields are the stock base fields — names and settings as in the default
     * templates.
     * <p>
     * The default implementation expects the names {@code Message} and {@code Files} along with their stock settings;
     * subclasses may override this.
     */
    protected boolean hasStockBaseFields(ISecuFormCustomField message, ISecuFormCustomField files) {
        return isDefaultMessageField(message) && isDefaultFilesField(files);
    }

    /**
     * Needs a CustomFieldTextfield named Message with numeration 1 and text area size 3. It must
     * have no regex, no default value and no user-attribute default.
     */
    private static boolean isDefaultMessageField(ISecuFormCustomField field) {
        return field instanceof CustomFieldTextfield message
                && "Message".equals(message.getName())
                && hasDefaultBaseSettings(message, 1)
                && message.getTextAreaSize() == 3
                && message.getRegex() == null
                && message.getDefaultValue() == null
                && !message.isUseUserAttributeAsDefaultValue()
                && message.getUserAttributeForDefaultValue() == null;
    }

    /**
     * Needs a CustomFieldFile named Files with numeration 2, a maximum file size of 500_000 and an
     * allowed-types value equal to "".
     */
    private static boolean isDefaultFilesField(ISecuFormCustomField field) {
        return field instanceof CustomFieldFile files
                && "Files".equals(files.getName())
                && hasDefaultBaseSettings(files, 2)
                && files.getMaxFileSize() == 500_000
                && "".equals(files.getAllowedFileTypes());
    }

    /**
     * Shared checks: the field is not required, has no hint, has processPagePosition 1, and has a
     * numeration equal to the given value, which is 1 for Message and 2 for Files.
     */
    private static boolean hasDefaultBaseSettings(SecuFormCustomField field, int numeration) {
        return !field.isRequired()
                && field.getHint() == null
                && field.getProcessPagePosition() == 1
                && field.getNumeration() == numeration;
    }

}
