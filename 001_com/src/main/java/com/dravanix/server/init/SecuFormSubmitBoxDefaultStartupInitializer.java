/*
 * Creates a SecuForm marked as the SubmitBox template when the secuFormManager reports that none
 * exists. The form is owned by the admin user and built from the current layout and disclaimer
 * configuration. doInit drives everything: it reads config through the small loadConfigService
 * helpers and may attach a background image, built by getBackgroundFromString and saved through
 * the static file manager. It then adds a message text field and a file upload field, and finally
 * attaches one translation per language whose JSON maps each field UUID to a localized label. All
 * collaborators arrive through the setters, so they must be set before doInit runs.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.server.manager.disclaimer.IDisclaimerManager;
import com.dravanix.server.manager.file.IStaticFileManager;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.model.SecuForm;
import com.dravanix.server.model.SecuFormTranslation;
import com.dravanix.server.model.StaticFile;
import com.dravanix.server.model.User;
import com.dravanix.server.model.customfield.CustomFieldFile;
import com.dravanix.server.model.customfield.CustomFieldTextfield;

import java.io.IOException;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Startup initializer to create the default SecuForm for the SubmitBox.
 */
@Component
@Log4j2
public class SecuFormSubmitBoxDefaultStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {
    /**
     * Config key handed to the base class through the constructor; the shown code reads it nowhere
     * else.
     */
    private static final String ENABLED_CONFIG_KEY = "dravanix.init.submitbox.template";

    /**
     * Classpath location of the bundled default image, read with a leading slash in
     * getBackgroundFromString when no custom background is configured.
     */
    private static final String DEFAULT_SUBMITBOX_BACKGROUND_LOCATION =
                                        "META-INF/resources/images/submitbox/background.jpg";

    /**
     * The four %s slots are, in order: message field UUID, message label, file field UUID, file
     * label. For example formatted("m1", "Nachricht", "f1", "Dateien") gives
     * {"customfields":{"m1":{"name":"Nachricht"},"f1":{"name":"Dateien"}},"processPages":{},"layout":{}}.
     */
    static final String TRANSLATION_TEMPLATE = """
            {"customfields":{"%s":{"name":"%s"},"%s":{"name":"%s"}},"processPages":{},"layout":{}}""";

    /**
     * Name for {@link CustomFieldTextfield} for the message.
     */
    static final String MESSAGE_FIELD_NAME = "Message";

    /**
     * Name for {@link CustomFieldFile} for the files.
     */
    static final String FILES_FIELD_NAME = "Files";

    /**
     * Localized labels per language, substituted into TRANSLATION_TEMPLATE; the French labels are
     * written as literals inside getTranslations instead.
     */
    static final String GERMAN_MESSAGE_FIELD_NAME = "Nachricht";
    static final String GERMAN_FILES_FIELD_NAME = "Dateien";

    static final String POLISH_MESSAGE_FIELD_NAME = "Wiadomość";
    static final String POLISH_FILES_FIELD_NAME = "Pliki";

    static final String SPANISH_MESSAGE_FIELD_NAME = "Mensaje";
    static final String SPANISH_FILES_FIELD_NAME = "Archivos";

    static final String CZECH_MESSAGE_FIELD_NAME = "Zpráva";
    static final String CZECH_FILES_FIELD_NAME = "Soubory";

    static final String CROATIAN_MESSAGE_FIELD_NAME = "Poruka";
    static final String CROATIAN_FILES_FIELD_NAME = "Datoteke";

    private FindUserByUsername findUserByUsername;
    private ISecuFormManager secuFormManager;
    private IDisclaimerManager disclaimerManager;
    private IStaticFileManager staticFileManager;
    private LoadConfigService loadConfigService;
    /**
     * Each helper below reads its key from loadConfigService at call time, so doInit sees the
     * configuration as it stands when it runs; nothing is cached.
     */
    protected String getPrimaryColor() {
        return loadConfigService.loadValueString("dravanix.layout.css.color.theme");
    }

    protected String getSubmitBoxBackground() {
        return loadConfigService.loadValueString("dravanix.layout.submitbox.background");
    }

    protected boolean isSubmitBoxBackgroundActive() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.layout.submitbox.showBackground");
    }

    protected boolean isLoginDisclaimer() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.disclaimer.login.enabled");
    }

    protected boolean isShowCompanyLogo() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.layout.submitbox.showLogo");
    }

    /**
     * Create new initializer.
     * @param loadConfig                load config instance
     * @param storeConfig               store config instance
     */
    public SecuFormSubmitBoxDefaultStartupInitializer(LoadConfig loadConfig,
                                                      StoreConfig storeConfig) {
        super(loadConfig, storeConfig, ENABLED_CONFIG_KEY);
    }

    @Override
    protected void doInit() {
        // getSubmitBoxSecuForm serves only as an existence check: a normal return leaves
        // everything unchanged, and only an IllegalArgumentException leads to building the
        // template in the catch block.
        try {
            secuFormManager.getSubmitBoxSecuForm();
        } catch (IllegalArgumentException e) {
            // The form is created under the account with the fixed username "admin", which is
            // passed to createSecuForm.
            User admin = findUserByUsername.findUserByUsername("admin");
            // The result is cast to SecuForm to reach the template-specific setters used below.
            SecuForm secuForm = (SecuForm) secuFormManager.createSecuForm("SubmitBox-Template", admin);
            secuForm.setSubmitBoxTemplate(true);
            secuForm.setSecurityLevel(30);
            secuForm.setButtonColor(getPrimaryColor());
            secuForm.setShowCompanyLogo(isShowCompanyLogo());
            // An image is built only when the background is switched on; if
            // getBackgroundFromString returns null, the form gets no background and nothing is
            // saved.
            if (isSubmitBoxBackgroundActive()) {
                StaticFile backgroundFile = getBackgroundFromString(getSubmitBoxBackground());
                if (backgroundFile != null) {
                    // The file is saved through the static file manager before it is attached to
                    // the form.
                    staticFileManager.save(backgroundFile);
                    secuForm.setBackgroundFile(backgroundFile);
                }
            }

            // With the login disclaimer enabled, its markdown is copied onto the form and the
            // disclaimer flag is set.
            if (isLoginDisclaimer()) {
                String disclaimerMarkdown = disclaimerManager.findLoginDisclaimer("");
                secuForm.setHasDisclaimer(true);
                secuForm.setDisclaimerMarkdown(disclaimerMarkdown);
            }

            // The message field comes first, then the file field; each is handed to
            // createOrUpdateCustomfield together with this form's UUID.
            CustomFieldTextfield messageTextfield = getCustomFieldTextfield();
            secuFormManager.createOrUpdateCustomfield(messageTextfield, secuForm.getUuid());
            CustomFieldFile attachmentsTextfield = getCustomFieldFile();
            secuFormManager.createOrUpdateCustomfield(attachmentsTextfield, secuForm.getUuid());
            // The field UUIDs are read only after both createOrUpdateCustomfield calls and become
            // the keys in every translation's JSON; addAll appends to the form's existing
            // translation collection.
            secuForm.getTranslations().addAll(getTranslations(messageTextfield.getUuid(),
                                                              attachmentsTextfield.getUuid()));
        }
    }

    /**
     * Builds German and French inline and the other languages through the static helpers; every
     * entry gets the current time as its created date.
     */
    private Set<ISecuFormTranslation> getTranslations(String messageUuid, String fileUuid) {
        SecuFormTranslation german = new SecuFormTranslation();
        german.setLanguage("de");
        german.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, GERMAN_MESSAGE_FIELD_NAME,
                                                          fileUuid, GERMAN_FILES_FIELD_NAME));
        german.setCreatedDate(System.currentTimeMillis());
        SecuFormTranslation french = new SecuFormTranslation();
        french.setLanguage("fr");
        french.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, "Message",
                                                          fileUuid, "Fichiers"));
        french.setCreatedDate(System.currentTimeMillis());
        // Set.of returns an immutable set and throws IllegalArgumentException if two entries are
        // equal, so each language must be supplied once.
        return Set.of(french, german, polishTranslation(messageUuid, fileUuid),
                      spanishTranslation(messageUuid, fileUuid),
                      czechTranslation(messageUuid, fileUuid),
                      croatianTranslation(messageUuid, fileUuid));
    }

    /**
     * All language helpers follow one pattern: a fixed language code, the template filled with
     * both UUIDs and the localized labels, and the current time as created date.
     */
    static SecuFormTranslation polishTranslation(String messageUuid, String fileUuid) {
        SecuFormTranslation polish = new SecuFormTranslation();
        polish.setLanguage("pl");
        polish.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, POLISH_MESSAGE_FIELD_NAME,
                                                          fileUuid, POLISH_FILES_FIELD_NAME));
        polish.setCreatedDate(System.currentTimeMillis());
        return polish;
    }

    static SecuFormTranslation spanishTranslation(String messageUuid, String fileUuid) {
        SecuFormTranslation spanish = new SecuFormTranslation();
        spanish.setLanguage("es");
        spanish.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, SPANISH_MESSAGE_FIELD_NAME,
                                                           fileUuid, SPANISH_FILES_FIELD_NAME));
        spanish.setCreatedDate(System.currentTimeMillis());
        return spanish;
    }

    /**
     * Static and package-visible like its siblings, so it uses no injected state.
     */
    static SecuFormTranslation czechTranslation(String messageUuid, String fileUuid) {
        SecuFormTranslation translation = new SecuFormTranslation();
        translation.setLanguage("cs");
        translation.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, CZECH_MESSAGE_FIELD_NAME,
                                                                fileUuid, CZECH_FILES_FIELD_NAME));
        translation.setCreatedDate(System.currentTimeMillis());
        return translation;
    }

    static SecuFormTranslation croatianTranslation(String messageUuid, String fileUuid) {
        SecuFormTranslation translation = new SecuFormTranslation();
        translation.setLanguage("hr");
        translation.setMessages(TRANSLATION_TEMPLATE.formatted(messageUuid, CROATIAN_MESSAGE_FIELD_NAME,
                                                                fileUuid, CROATIAN_FILES_FIELD_NAME));
        translation.setCreatedDate(System.currentTimeMillis());
        return translation;
    }

    @NonNull
    private CustomFieldFile getCustomFieldFile() {
        CustomFieldFile fileUpload = new CustomFieldFile();
        fileUpload.setName(FILES_FIELD_NAME);
        fileUpload.setAllowedFileTypes("");
        // The size limit is the literal 500_000 and is not read from configuration.
        fileUpload.setMaxFileSize(500_000);
        // Numeration 2 places the file upload after the message field, which has numeration 1;
        // both sit at process page position 1.
        fileUpload.setNumeration(2);
        fileUpload.setProcessPagePosition(1);
        return fileUpload;
    }

    @NonNull
    private CustomFieldTextfield getCustomFieldTextfield() {
        CustomFieldTextfield messageTextfield = new CustomFieldTextfield();
        messageTextfield.setName(MESSAGE_FIELD_NAME);
        messageTextfield.setTextAreaSize(3);
        messageTextfield.setNumeration(1);
        messageTextfield.setProcessPagePosition(1);
        return messageTextfield;
    }

    /**
     * Produces the background StaticFile from either the configured value or the bundled default,
     * and returns null when neither yields bytes.
     */
    private StaticFile getBackgroundFromString(String backgroundImageString) {
        byte[] fileData = null;

        // A non-empty configured value is converted by FileConfigType.convertFromString, and the
        // bytes of the resulting FileContent are used.
        if (!StringUtils.isEmpty(getSubmitBoxBackground())) {
            log.debug("Try setting custom SubmitBox background image for Secuform SubmitBox-Template.");
            fileData = ((FileConfigType.FileContent) new FileConfigType().convertFromString(backgroundImageString, null))
                            .getContent();
        }
        else {
            // Otherwise the bundled image is read from the classpath; an IOException is logged and
            // leaves fileData null.
            try (var fis = getClass().getResourceAsStream("/" + DEFAULT_SUBMITBOX_BACKGROUND_LOCATION)) {
                fileData = fis.readAllBytes();
            } catch (IOException e) {
                log.warn("Could not load default SubmitBox background image from resources.");
            }
        }

        // A null result here makes doInit skip both saving and attaching a background.
        if (fileData == null) {
            log.warn("No background image for Secuform SubmitBox-Template could be set by default.");
            return null;
        }

        StaticFile backgroundFile = new StaticFile();
        backgroundFile.setContent(fileData);
        // Size is the byte count, so a 120000-byte image gives size 120000; the MIME type is
        // always the generic octet-stream value.
        backgroundFile.setSize((long) fileData.length);
        backgroundFile.setMimeType("application/octet-stream");
        backgroundFile.setName("background");
        return backgroundFile;
    }

    /**
     * Collaborators are injected through setters, with qualifiers selecting the named manager
     * beans; doInit dereferences them, so all must be set before it runs.
     */
    @Autowired
    public void setDisclaimerManager(@Qualifier("disclaimerManager") IDisclaimerManager disclaimerManager) {
        this.disclaimerManager = disclaimerManager;
    }

    @Autowired
    public void setSecuFormManager(@Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        this.secuFormManager = secuFormManager;
    }

    @Autowired
    public void setStaticFileManager(@Qualifier("staticFileManager") IStaticFileManager staticFileManager) {
        this.staticFileManager = staticFileManager;
    }

    @Autowired
    public void setFindUserByUsername(FindUserByUsername findUserByUsername) {
        this.findUserByUsername = findUserByUsername;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }
}
