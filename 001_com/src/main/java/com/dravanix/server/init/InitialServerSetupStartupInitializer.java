/*
 * Configures a fresh server without manual steps, using system or application properties, while
 * the setup wizard is unfinished. doInit requires the eight required settings to be either all
 * absent or all present. If all are absent, setup is skipped and retried on the next startup.
 * Otherwise it merges in the optional settings, rejects blacklisted and invalid ones, and hands
 * the map to setupServer. setupServer applies the root admin, base URL, SMTP, license and customer
 * admin through the wizard, security and user group managers, then sends notifications and
 * finalizes the wizard last. Every rule violation throws IllegalArgumentException.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.license.DeserializeLicense;
import com.dravanix.server.manager.security.GeneratePassword;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.manager.wizard.IWizardManager;
import com.dravanix.server.model.User;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.Stages;
import com.dravanix.util.ValidationUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Startup initializer, which can be configured by setting system properties, see VM_OPTIONS below to configure the server making the manual setup unneccessary.
 */
@Log4j2
@Order(9)
@Component
public class InitialServerSetupStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {

    // the following parameters are required
    static final String VM_OPTION_BASEURL = "dravanix.initial.server.setup.baseUrl";
    static final String VM_OPTION_ROOT_ADMIN_EMAIL = "dravanix.initial.server.setup.root.admin.email";
    static final String VM_OPTION_CUSTOMER_ADMIN_EMAIL = "dravanix.initial.server.setup.customer.admin.email";
    static final String VM_OPTION_LICENSE = "dravanix.initial.server.setup.license";
    static final String VM_OPTION_SMTP_HOST = "dravanix.initial.server.setup.smtp.host";
    static final String VM_OPTION_SMTP_PORT = "dravanix.initial.server.setup.smtp.port";
    static final String VM_OPTION_SMTP_USESSL = "dravanix.initial.server.setup.smtp.useSSL";
    static final String VM_OPTION_SMTP_USETLS = "dravanix.initial.server.setup.smtp.useTLS";

    // the following parameters are optional
    static final String OPTIONAL_VM_OPTION_SMTP_USERNAME = "dravanix.initial.server.setup.smtp.username";
    static final String OPTIONAL_VM_OPTION_SMTP_PASSWORD = "dravanix.initial.server.setup.smtp.password";

    // the following parameters cannot be given on staging or production, a secure password is generated instead
    static final String OPTIONAL_VM_OPTION_ROOT_ADMIN_PASSWORD = "dravanix.initial.server.setup.root.admin.password";
    static final String OPTIONAL_VM_OPTION_CUSTOMER_ADMIN_PASSWORD = "dravanix.initial.server.setup.customer.admin.password";

    /**
     * A name counts as missing when neither the system property nor the application property gives
     * it a non-empty value. doInit compares the missing count with this set's size, so all eight
     * missing means the server is not configured, while one to seven missing is an error.
     */
    static final Set<String> SERVER_SETUP_PARAMETER_NAMES = Stream.of(
            VM_OPTION_BASEURL,
            VM_OPTION_ROOT_ADMIN_EMAIL,
            VM_OPTION_CUSTOMER_ADMIN_EMAIL,
            VM_OPTION_LICENSE,
            VM_OPTION_SMTP_HOST,
            VM_OPTION_SMTP_PORT,
            VM_OPTION_SMTP_USESSL,
            VM_OPTION_SMTP_USETLS
    ).collect(Collectors.toSet());

    /**
     * These are read only when present. A name found in neither source is left out of the
     * parameter map, so the later lookups in setupServer return null and pass it on to
     * generatePassword or setupSmtp.
     */
    static final Set<String> OPTIONAL_SERVER_SETUP_PARAMETER_NAMES = Stream.of(
            OPTIONAL_VM_OPTION_SMTP_USERNAME,
            OPTIONAL_VM_OPTION_SMTP_PASSWORD,
            OPTIONAL_VM_OPTION_ROOT_ADMIN_PASSWORD,
            OPTIONAL_VM_OPTION_CUSTOMER_ADMIN_PASSWORD
    ).collect(Collectors.toSet());

    /**
     * On staging or production, any of these keys in the parameter map makes ensureValidParameters
     * throw before the validators run.
     */
    static final Set<String> PRODUCTION_SERVER_SETUP_PARAMETERS_BLACKLIST = Stream.of(
            OPTIONAL_VM_OPTION_ROOT_ADMIN_PASSWORD,
            OPTIONAL_VM_OPTION_CUSTOMER_ADMIN_PASSWORD
    ).collect(Collectors.toSet());

    /**
     * Length passed to the password generator for both admin passwords.
     */
    static final int GENERATED_PASSWORD_LENGTH = 32;

    /**
     * Keys without an entry, here the SMTP username and password, are never reported as invalid.
     * The SSL and TLS flags only need to be non-blank. setupServer later converts them with
     * Boolean.parseBoolean, so any value other than "true" in any case, such as "yes", becomes
     * false.
     */
    private static final Map<String, Predicate<String>> SERVER_SETUP_PARAMETER_VALIDATORS = new HashMap<>();

    // initialize validators
    static {
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_BASEURL, ValidationUtil::isUrlValid);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_ROOT_ADMIN_EMAIL, ValidationUtil::isEmailValid);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_CUSTOMER_ADMIN_EMAIL, ValidationUtil::isEmailValid);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_LICENSE, StringUtils::isNotBlank);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_SMTP_HOST, StringUtils::isNotBlank);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_SMTP_PORT, ValidationUtil::isParsableToInt);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_SMTP_USESSL, StringUtils::isNotBlank);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(VM_OPTION_SMTP_USETLS, StringUtils::isNotBlank);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(OPTIONAL_VM_OPTION_ROOT_ADMIN_PASSWORD, StringUtils::isNotBlank);
        SERVER_SETUP_PARAMETER_VALIDATORS.put(OPTIONAL_VM_OPTION_CUSTOMER_ADMIN_PASSWORD, StringUtils::isNotBlank);
    }

    private Environment environment;
    private IWizardManager wizardManager;
    private ISecurityManager securityManager;
    private IUserGroupManager userGroupManager;
    private FindUserByEmail findUserByEmail;
    private GeneratePassword generatePassword;

    /**
     * The third argument is the config key handed to the base one-time initializer.
     */
    public InitialServerSetupStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig) {
        super(loadConfig, storeConfig, "dravanix.init.initial.server.setup");
    }

    @Override
    public boolean enabled() {
        // setupServer finalizes the wizard as its very last step, so a failure in any earlier step
        // leaves this method returning true.
        return !wizardManager.isWizardFinished();
    }

    @Override
    protected void doInit() throws IOException {
        // Only required names are checked here; optional names never cause a skip or an abort.
        Set<String> missingParameters = getMissingParameters();

        // Example: with none of the eight set, the missing size is 8, equal to the set size. Setup
        // is then skipped and flagged to run again on the next startup instead of being recorded
        // as done.
        if (SERVER_SETUP_PARAMETER_NAMES.size() == missingParameters.size()) {
            log.info("No server setup parameters given, skipping server setup using startup initializer.");
            // retry on next startup
            setShouldRetryOnNextStartup(true);
            return;
        }

        // Example: with only the base URL set, seven names are missing and the message joins them
        // with ", " in set iteration order. reduce().get() has a value here because the set is
        // non-empty.
        if(!missingParameters.isEmpty()){
            log.error("Aborting server setup with startup initializer: server setup parameters missing.");
            throw new IllegalArgumentException("The following server setup parameters are missing: " + missingParameters.stream().reduce((joined, next) -> joined.concat(", ").concat(next)).get());
        }

        // Required names are read with nulls kept, which the preceding missing check makes
        // harmless. Optional names are read with nulls dropped. The two name sets are disjoint, so
        // putAll overwrites nothing.
        Map<String, String> parameters = getParameters(SERVER_SETUP_PARAMETER_NAMES, false);
        parameters.putAll(getParameters(OPTIONAL_SERVER_SETUP_PARAMETER_NAMES, true));

        // Outside staging and production an empty blacklist is passed, so admin passwords given
        // there are accepted.
        ensureValidParameters(parameters, isStagingOrProduction()
                ? PRODUCTION_SERVER_SETUP_PARAMETERS_BLACKLIST
                : new HashSet<>());

        setupServer(parameters);
    }

    /**
     * For each name the system property wins over the application property. With ignoreNullValues
     * false every name gets an entry, possibly null. With true, a name is kept only if at least
     * one source returns non-null, so an empty string still counts as given.
     */
    private Map<String, String> getParameters(Set<String> parameterNames, boolean ignoreNullValues) {
        var map = new HashMap<String, String>();
        parameterNames.stream()
                .filter(s -> !ignoreNullValues || getSystemProperty(s) != null || getApplicationProperty(s) != null)
                .forEach(s -> map.put(s, getSystemProperty(s) != null ? getSystemProperty(s) : getApplicationProperty(s)));
        return map;
    }

    private Set<String> getMissingParameters() {
        // Here an empty system property is treated like an absent one and falls back to the
        // application property. A name is missing when the final value is null or empty.
        return SERVER_SETUP_PARAMETER_NAMES.stream().filter(s -> {
            // first try to find parameter as system property
            String systemProperty = getSystemProperty(s);

            // as fallback, try to find parameter as application property
            if (systemProperty == null || systemProperty.isEmpty()) {
                systemProperty = getApplicationProperty(s);
            }

            return systemProperty == null || systemProperty.isEmpty();
        }).collect(Collectors.toSet()); // collect returns set of missing properties
    }

    /**
     * All system property reads go through this method and all application property reads through
     * getApplicationProperty. The precedence between the two is decided only in getParameters and
     * getMissingParameters.
     */
    String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    String getApplicationProperty(String key) {
        // Depends on setEnvironment having run, because that injected setter is the only place
        // environment is assigned.
        return environment.getProperty(key);
    }

    boolean isStagingOrProduction() {
        return Stages.isStagingOrProduction();
    }

    /**
     * The blacklist check runs first, so on staging or production a given admin password is
     * rejected with the blacklist message even if it would pass its validator. Each check reports
     * all offending names at once.
     */
    private void ensureValidParameters(Map<String, String> parameters, Set<String> blacklist) {
        Set<String> blacklistedParameters = getBlacklistedParameters(parameters, blacklist);
        if (!blacklistedParameters.isEmpty()) {
            log.error("Aborting server setup with startup initializer: blacklisted server setup parameters found.");
            throw new IllegalArgumentException("The following given server setup parameters are blacklisted: " + blacklistedParameters.stream().reduce((joined, next) -> joined.concat(", ").concat(next)).get());
        }

        Set<String> invalidParameters = getInvalidParameters(parameters);
        if (!invalidParameters.isEmpty()) {
            log.error("Aborting server setup with startup initializer: invalid server setup parameters.");
            throw new IllegalArgumentException("The following given server setup parameters are invalid: " + invalidParameters.stream().reduce((joined, next) -> joined.concat(", ").concat(next)).get());
        }
    }

    private Set<String> getBlacklistedParameters(Map<String, String> parameters, Set<String> blacklist) {
        return parameters.keySet().stream().filter(blacklist::contains).collect(Collectors.toSet());
    }

    /**
     * A parameter is invalid only when a validator is registered for its key and returns false for
     * its value.
     */
    private Set<String> getInvalidParameters(Map<String, String> parameters) {
        return parameters.entrySet().stream().filter(entry -> {
            // get validator if exists for property
            Predicate<String> validator = SERVER_SETUP_PARAMETER_VALIDATORS.get(entry.getKey());
            // invalid if validator exists and the parameter is not validated successfully
            return validator != null && !validator.test(entry.getValue());
        }).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Autowired
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Autowired
    public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Autowired
    public void setUserGroupManager(@Qualifier("userGroupManager") IUserGroupManager userGroupManager) {
        this.userGroupManager = userGroupManager;
    }

    @Autowired
    public void setGeneratePassword(GeneratePassword generatePassword) {
        this.generatePassword = generatePassword;
    }

    @Autowired
    public void setFindUserByEmail(FindUserByEmail findUserByEmail) {
        this.findUserByEmail = findUserByEmail;
    }

    @Autowired
    public void setWizardManager(@Qualifier("wizardManager") IWizardManager wizardManager) {
        this.wizardManager = wizardManager;
    }

    /**
     * Steps run in this order: root admin, base URL, SMTP, license, customer admin, notifications,
     * wizard finalization. An exception in any step stops the remaining ones, including
     * finalizeWizard, which keeps enabled() true.
     */
    protected void setupServer(Map<String, String> parameters) {
        setupRootAdmin(parameters.get(VM_OPTION_ROOT_ADMIN_EMAIL), generatePassword(parameters.get(OPTIONAL_VM_OPTION_ROOT_ADMIN_PASSWORD)));
        setupBaseUrl(parameters.get(VM_OPTION_BASEURL));
        // The port string passed ValidationUtil.isParsableToInt in ensureValidParameters before
        // this Integer.parseInt.
        setupSmtp(
                parameters.get(VM_OPTION_SMTP_HOST),
                Integer.parseInt(parameters.get(VM_OPTION_SMTP_PORT)),
                parameters.get(OPTIONAL_VM_OPTION_SMTP_USERNAME),
                parameters.get(OPTIONAL_VM_OPTION_SMTP_PASSWORD),
                Boolean.parseBoolean(parameters.get(VM_OPTION_SMTP_USESSL)),
                Boolean.parseBoolean(parameters.get(VM_OPTION_SMTP_USETLS))
        );
        setupLicense(parameters.get(VM_OPTION_LICENSE));
        setupCustomerAdmin(parameters.get(VM_OPTION_CUSTOMER_ADMIN_EMAIL), generatePassword(parameters.get(OPTIONAL_VM_OPTION_CUSTOMER_ADMIN_PASSWORD)));
        triggerResetPasswordAndServerSetupSuccessfulNotifications(parameters.get(VM_OPTION_ROOT_ADMIN_EMAIL), parameters.get(VM_OPTION_CUSTOMER_ADMIN_EMAIL));
        finalizeWizard();
        log.info("Successfully finished server setup!");
    }

    /**
     * A password is generated on every call, even when a given one ends up being used. On staging
     * and production the given value is always ignored, which backs up the blacklist check.
     * Elsewhere a non-null given value is used, and otherwise the generated one of length
     * GENERATED_PASSWORD_LENGTH.
     */
    private String generatePassword(String optionalPassword) {
        String generatedPassword = generatePassword.generatePasswordAccordingToDefaultPasswordPolicy(GENERATED_PASSWORD_LENGTH);
        // generated passwords on staging and production
        if (isStagingOrProduction()) {
            return generatedPassword;
        } else {
            return optionalPassword != null ? optionalPassword : generatedPassword;
        }
    }

    private void setupRootAdmin(String email, String password) {
        wizardManager.updateSuperUser(email, password);
        // The email reaches the log only through LogMaskingUtil.anonymizeEmail.
        log.info("Root admin email address set to '{}'.", LogMaskingUtil.anonymizeEmail(email));
    }

    private void setupBaseUrl(String baseUrl) {
        wizardManager.changeBaseUrl(baseUrl);
        log.info("Base url set to '{}'.", baseUrl);
    }

    private void setupSmtp(String host, int port, String user, String password, boolean useSsl, boolean useTls) {
        wizardManager.saveConfigValue("dravanix.email.smtp.host", host);
        // Port and the SSL/TLS flags are passed as int and boolean values. Username and password
        // are passed as null when not given.
        wizardManager.saveConfigValue("dravanix.email.smtp.port", port);
        wizardManager.saveConfigValue("dravanix.email.smtp.username", user);
        wizardManager.saveConfigValue("dravanix.email.smtp.password", password);
        wizardManager.saveConfigValue("dravanix.email.smtp.useSSL", useSsl);
        wizardManager.saveConfigValue("dravanix.email.smtp.useTLS", useTls);
        log.info("SMTP configured, using host '{}' on port '{}'.", host, port);
    }

    private void setupLicense(String serializedLicense) {
        // Any exception from decoding the license string or from switching the license is wrapped
        // in IllegalArgumentException. This aborts setup before the customer admin is created and
        // before the wizard is finalized.
        try {
            byte[] licenseBytes = DeserializeLicense.decodeLicenseKey(serializedLicense);
            wizardManager.switchLicense(licenseBytes, true, true);
            log.info("Successfully imported DRAVANIX license.");
        } catch (Exception e) {
            log.error("Aborting server setup with startup initializer, reason: setting the license failed.");
            throw new IllegalArgumentException(e);
        }
        // Reached only after a successful switch. An incompatible license does not stop setup: a
        // warning is logged and dravanix.license.compatible is stored as true.
        if (!wizardManager.isLicenseCompatible()) {
            log.warn("Imported license is not fully compatible to the current DRAVANIX server version! Please update if possible.");
            // mark imported license as compatible for the current DRAVANIX server version
            wizardManager.saveConfigValue("dravanix.license.compatible", true);
        }
    }

    /**
     * An existing user with this email is left unchanged, including its password and groups.
     * setupServer still sends that address a notification afterwards.
     */
    private void setupCustomerAdmin(String email, String password) {
        // only create customer admin if the user does not already exist
        if (findUserByEmail.existsByEmail(email)) {
            return;
        }

        IUserGroup group = userGroupManager.findUserGroupByName("GROUP_ADMIN");

        // The email is passed as both of the first two constructor arguments.
        IUser user = new User(email, email, false);
        user.addGroup(group);
        user.setState(40);

        // The password chosen by generatePassword is stored together with the new user in one
        // call.
        securityManager.saveUserWithNewPassword(user, password);
        log.info("Created customer admin using email address '{}'.", LogMaskingUtil.anonymizeEmail(email));
    }

    private void triggerResetPasswordAndServerSetupSuccessfulNotifications(String rootAdminEmail, String customerAdminEmail) {
        // There is one call per address, root admin first. If that call throws, the customer admin
        // gets nothing and the wizard stays unfinished.
        securityManager.createPasswordResetTicketAndSendServerSuccessfulNotification(rootAdminEmail);
        log.info("Sent server successful notification for root admin using email address '{}'",
            LogMaskingUtil.anonymizeEmail(rootAdminEmail));
        securityManager.createPasswordResetTicketAndSendServerSuccessfulNotification(customerAdminEmail);
        log.info("Sent server successful notification for customer admin using email address '{}'",
            LogMaskingUtil.anonymizeEmail(customerAdminEmail));
    }

    private void finalizeWizard() {
        wizardManager.finalizeWizard();
    }
}
