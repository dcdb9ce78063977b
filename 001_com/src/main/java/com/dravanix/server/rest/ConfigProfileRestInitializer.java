/*
 * Builds a fresh ConfigProfileREST snapshot of server settings for REST clients each time
 * getConfigProfileREST is called. Values come from two configuration readers (configManager and
 * loadConfigService), the license manager, the security manager's password regexes, per-language
 * templates, the submit-box form and the disclaimer manager. Two more services, for PIP and level
 * 1 password protection, answer with Either results. All collaborators arrive through Spring
 * setter injection, so the method only works after the container has run every setter. Nothing is
 * cached: every call reads each source anew.
 */
package com.dravanix.server.rest;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.dto.rest.ConfigProfileREST;
import com.dravanix.model.IStaticFile;
import com.dravanix.model.ITemplate;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationProperties;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipConfigurationPropertiesService;
import com.dravanix.secumails.domain.configurations.application.GetPasswordProtectionConfiguration;
import com.dravanix.secumails.domain.configurations.infrastructure.dto.PasswordProtectionConfigurationDto;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.disclaimer.IDisclaimerManager;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.template.ITemplateManager;
import com.dravanix.server.model.SecuForm;

import io.vavr.control.Either;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ConfigProfileRestInitializer {

  /**
   * Template names passed to findTemplateByName together with each language code below.
   */
  private static final String MAINTENANCEINFO = "maintenanceinfo";
  private static final String PASSWORDPOLICYHINT = "passwordpolicyhint";
  /**
   * Language codes for the fourteen template lookups; the Map.of keys later are separate literals
   * with the same values, so adding a language means touching the constants, the lookups and every
   * Map.of call.
   */
  private static final String DE = "de";
  private static final String EN = "en";
  private static final String FR = "fr";
  private static final String PL = "pl";
  private static final String ES = "es";
  private static final String CS = "cs";
  private static final String HR = "hr";

  /**
   * Collaborators set only through the setters further down; none is set in a constructor.
   */
  private IConfigManager configManager;
  private ISecuFormManager secuFormManager;
  private ITemplateManager templateManager;
  private IDisclaimerManager disclaimerManager;
  private ILicenseManager licenseManager;
  private ISecurityManager securityManager;
  private LoadConfigService loadConfigService;
  private PipConfigurationPropertiesService pipConfigurationPropertiesService;
  private GetPasswordProtectionConfiguration getPasswordProtectionConfiguration;

  /**
   * will create and feed the ConfigProfileREST object
   * @return ConfigProfileREST
   */
  public ConfigProfileREST getConfigProfileREST() {

    // Fetched first but read only near the end; a Left result is not treated as an error, it just
    // leaves the four PIP fields of the profile unset.
    final Either<?, PipConfigurationProperties> pipConfigurationSystemDefaultProperties = pipConfigurationPropertiesService.getPipConfigurationSystemDefaultProperties();

    // Security-level switches are read as Boolean wrappers through configManager and passed on
    // unchanged, so whatever findValueBoolean returns for a key reaches the profile as is.
    final Boolean allowSecurityLevel1 = this.configManager.findValueBoolean("dravanix.allow.security.level.1");
    final Boolean allowSecurityLevel2 = this.configManager.findValueBoolean("dravanix.allow.security.level.2");
    final Boolean allowSecurityLevel3 = this.configManager.findValueBoolean("dravanix.allow.security.level.3");
    final Boolean allowSecurityLevel4 = this.configManager.findValueBoolean("dravanix.allow.security.level.4");

    // The 'allow.decrypted' key feeds setAllowCreationOfUnencryptedSecurooms below and the
    // 'allow.encrypted' key feeds the encrypted one.
    final Boolean allowDecryptedSecurooms = this.configManager.findValueBoolean("dravanix.securooms.security.allow.decrypted");
    final Boolean allowEncryptedSecurooms = this.configManager.findValueBoolean("dravanix.securooms.security.allow.encrypted");

    // Read through configManager like the switches above, while most later values go through
    // loadConfigService; check which reader a key uses before moving it.
    Boolean deliveryShareDeletable = this.configManager.findValueBoolean("dravanix.delivery.share.deletable");

    // delivery cleanup
    Long deliveryCleanupExpirationMin = this.configManager.findValueLong("dravanix.delivery.cleanup.expiration.min");
    // Min and max are copied independently; nothing here checks that min does not exceed max.
    Long deliveryCleanupExpirationMax = this.configManager.findValueLong("dravanix.delivery.cleanup.expiration.max");

    ConfigProfileREST profile = new ConfigProfileREST();
    // Password and SecuPass policies are regexes from the security manager, while their hint texts
    // come from templates later in this method.
    profile.setPasswordPolicy(this.securityManager.getPasswordRegex());
    profile.setSecupassPolicy(this.securityManager.getSecuPassRegex());
    profile.setCssColorTheme(this.getCssColorTheme());
    profile.setCssColorThemeHover(this.getCssColorThemeHover());
    profile.setSupportUrl(this.getSupportUrl());
    profile.setPrivacyUrl(this.getPrivacyUrl());
    profile.setSitenoticeUrl(this.getSitenoticeUrl());
    profile.setAllowSecurityLevel1(allowSecurityLevel1);
    profile.setAllowSecurityLevel2(allowSecurityLevel2);
    profile.setAllowSecurityLevel3(allowSecurityLevel3);
    profile.setAllowSecurityLevel4(allowSecurityLevel4);
    profile.setAllowCreationOfUnencryptedSecurooms(allowDecryptedSecurooms);
    profile.setAllowCreationOfEncryptedSecurooms(allowEncryptedSecurooms);
    profile.setDeliveryShareDeletable(deliveryShareDeletable);
    profile.setDeliveryCleanupExpirationMin(deliveryCleanupExpirationMin);
    profile.setDeliveryCleanupExpirationMax(deliveryCleanupExpirationMax);
    profile.setLoginDisclaimerAcceptanceRequired(this.getLoginDisclaimerAcceptanceRequired());
    profile.setSubmitboxGlobalDisabled(this.getSubmitboxDisableGlobal());
    profile.setSubmitboxRandomizeUrls(this.getSubmitboxRandomizeUrls());
    profile.setSubmitBoxTicketCaptchaEnabled(this.getSubmitBoxTicketCaptchaEnabled());
    profile.setCaptchaProvider(this.getCaptchaProvider());
    // The only switch here that depends on the licensed modules; the others are plain
    // configuration values.
    profile.setEnterpriseUIEnabled(this.licenseManager.hasModuleEnabled("config.group.enterprise.ui"));
    // Each lookup passes 2 with a template name and a language; all fourteen results are
    // dereferenced by getContent() below, so a null result makes the whole build throw a
    // NullPointerException.
    final ITemplate maintenanceinfo_de = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, DE);
    final ITemplate maintenanceinfo_en = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, EN);
    final ITemplate maintenanceinfo_fr = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, FR);
    final ITemplate maintenanceinfo_pl = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, PL);
    final ITemplate maintenanceinfo_es = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, ES);
    final ITemplate maintenanceinfo_cs = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, CS);
    final ITemplate maintenanceinfo_hr = this.templateManager.findTemplateByName(2, MAINTENANCEINFO, HR);

    final ITemplate passwordpolicyhint_de = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, DE);
    final ITemplate passwordpolicyhint_en = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, EN);
    final ITemplate passwordpolicyhint_fr = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, FR);
    final ITemplate passwordpolicyhint_pl = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, PL);
    final ITemplate passwordpolicyhint_es = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, ES);
    final ITemplate passwordpolicyhint_cs = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, CS);
    final ITemplate passwordpolicyhint_hr = this.templateManager.findTemplateByName(2, PASSWORDPOLICYHINT, HR);

    // Maintenance banner settings are scalar values; the title and content maps follow.
    profile.setMaintenanceInfoActivated(this.getMaintenanceInfoActivated());
    profile.setMaintenanceInfoBackgroundColor(this.getMaintenanceInfoBackgroundColor());
    profile.setMaintenanceInfoButtonColor(this.getMaintenanceInfoButtonColor());
    profile.setMaintenanceInfoTextColor(this.getMaintenanceInfoTextColor());
    profile.setMaintenanceInfoStartDate(this.getMaintenanceInfoStartDate());
    profile.setMaintenanceInfoExpirationDate(this.getMaintenanceInfoExpirationDate());
    // Map.of takes at most ten pairs and rejects null keys and values, so every one of the seven
    // titles must be non-null or the profile build fails; the resulting map is immutable.
    profile.setMaintenanceInfoTitle(Map.of("de", this.getMaintenanceInfoTitleGerman(), "fr", this.getMaintenanceInfoTitleFrench(), "en", this.getMaintenanceInfoTitleEnglish(),
                                           "pl", this.getMaintenanceInfoTitlePolish(), "es", this.getMaintenanceInfoTitleSpanish(), "cs", this.getMaintenanceInfoTitleCzech(),
                                           "hr", this.getMaintenanceInfoTitleCroatian()));
    // The same Map.of rules apply to template contents: seven entries and no null content. The key
    // order differs from the title map, but Map.of keeps no order anyway.
    profile.setMaintenanceInfoContent(
      Map.of("de", maintenanceinfo_de.getContent(), "fr", maintenanceinfo_fr.getContent(), "en", maintenanceinfo_en.getContent(), "pl", maintenanceinfo_pl.getContent(), "es",
             maintenanceinfo_es.getContent(), "cs", maintenanceinfo_cs.getContent(), "hr", maintenanceinfo_hr.getContent()));
    // Hint texts per language for the password policy regex set above; a new language needs a new
    // lookup and a new pair here.
    profile.setPasswordPolicyHint(
      Map.of("de", passwordpolicyhint_de.getContent(), "en", passwordpolicyhint_en.getContent(), "fr", passwordpolicyhint_fr.getContent(), "pl", passwordpolicyhint_pl.getContent(), "es",
             passwordpolicyhint_es.getContent(), "cs", passwordpolicyhint_cs.getContent(), "hr", passwordpolicyhint_hr.getContent()));
    // Code count and generation mode are read separately and set side by side.
    profile.setTfaCodeGenerationCount(this.getTfaCodeGenerationCount());
    profile.setTfaCodeGeneration(this.getTfaCodeGeneration());

    // The cast requires getSubmitBoxSecuForm to return a SecuForm, otherwise a ClassCastException
    // ends the build; the form supplies background, button colour, logo flag and text colour.
    SecuForm submitboxForm = (SecuForm) this.secuFormManager.getSubmitBoxSecuForm();
    IStaticFile backgroundFile = submitboxForm.getBackgroundFile();
    // A form with no background file leaves submitboxBackgroundName unset instead of failing.
    if (backgroundFile != null) {
      profile.setSubmitboxBackgroundName(backgroundFile.getName());
    }

    profile.setSubmitboxPrimaryColor(submitboxForm.getButtonColor());
    profile.setShowCompanyLogo(submitboxForm.isShowCompanyLogo());
    profile.setSubmitboxTextColor(submitboxForm.getTextColor());
    // The remaining scalar values are mostly read through loadConfigService, with configManager
    // mixed in for mime types and SAML.
    profile.setAllowNoFiles(this.getAllowNoFiles());
    profile.setDeliveryMaxBodySize(this.getDeliveryMaxBodySize());
    profile.setLayoutWebuiTitle(getLayoutWebuiTitle());
    profile.setWizardFinished(this.getWizardFinished());
    profile.setDownloadLevel1Anonymous(loadConfigService.loadValueBoolean("dravanix.download.level.1.anonymous"));
    profile.setDownloadDisclaimerEnabled(loadConfigService.loadValueBoolean("dravanix.disclaimer.download.enabled"));
    profile.setDownloadDisclaimerSubjectPrefixes(loadConfigService.loadValueStringArray("dravanix.disclaimer.download.subject.prefixes"));
    profile.setProductImprovementProgramEnabled(loadConfigService.loadValueBoolean("dravanix.productImprovementProgram.enabled"));
    profile.setSignUpEnabled(loadConfigService.loadValueBoolean("dravanix.signUp.enabled"));
    profile.setProductImprovementProgramGlobalEnabled(loadConfigService.loadValueBoolean("dravanix.productImprovementProgram.global.enabled"));
    // Only a Right value is unwrapped; Either.get() on a Left throws, so the isRight check guards
    // it.
    if (pipConfigurationSystemDefaultProperties.isRight()) {
      PipConfigurationProperties pipConfigurationProperties = pipConfigurationSystemDefaultProperties.get();
      profile.setPipConfigApikey(pipConfigurationProperties.getAmplitudeApiKey());
      profile.setPipConfigEnvironment(pipConfigurationProperties.getAmplitudeEnvironment());
      profile.setPipConfigUrl(pipConfigurationProperties.getAmplitudeUrl());
      profile.setPipConfigPipEnabled(pipConfigurationProperties.isPipEnabled());
    }
    // The SSO and password reset flags are read here, apart from the separate SAML block further
    // down.
    profile.setSsoEnabled(loadConfigService.loadValueBoolean("dravanix.sso.enabled"));
    profile.setPasswordResetEnabled(loadConfigService.loadValueBoolean("dravanix.password.reset.enabled"));
    profile.setDeliveryEmailHideAttachments(loadConfigService.loadValueBoolean("dravanix.delivery.email.hide.attachments"));
    // Keepalive and timeout values are passed as Integer seconds with no range check.
    profile.setSessionMaxKeepaliveSeconds(loadConfigService.loadValueInt("dravanix.session.max.keepalive.seconds"));
    profile.setClassicOutlookSessionTimeoutSeconds(loadConfigService.loadValueInt("dravanix.classicoutlook.session.timeout.seconds"));
    profile.setSamlLoginUrl(this.getSamlLoginUrl());
    // getLicense() is dereferenced directly, so it must return a license object on every call.
    profile.setCustomerId(this.licenseManager.getLicense().getCustomerId());

    // The helpers fill the map-valued disclaimer and hint fields and the level 1 password
    // protection fields; each writes its own setters.
    this.addDownloadDisclaimer(profile);
    this.addLoginDisclaimer(profile);
    this.addSecuPassPasswordPolicies(profile);
    this.addLevel1PasswordProtection(profile);

    // MIME types come from configManager as a string array and are passed through unfiltered.
    profile.setAllowedMimeTypes(this.configManager.findValueStringArray("dravanix.reviewing.mimeTypes.allowed"));
    //Product HELP
    profile.setProductHelpGlobalEnabled(this.getProductHelpGlobalEnabled());
    // Endpoint and workspace code are read even when the global product help flag is off.
    profile.setProductHelpEndpoint(this.getProductHelpEndpoint());
    profile.setProductHelpWorkspaceCode(this.getProductHelpWorkspaceCode());

    //Start Page Layout
    profile.setLayoutStartPage(this.getLayoutStartPage());

    //SAML
    profile.setSamlEnabled(this.configManager.findValueBoolean("dravanix.saml.enabled"));
    // SAML button labels are plain strings per language; no Map.of is involved, so null labels
    // pass through as they are.
    profile.setSamlButtonTextEn(this.configManager.findValueString("dravanix.saml.button.text.en"));
    profile.setSamlButtonTextDe(this.configManager.findValueString("dravanix.saml.button.text.de"));
    profile.setSamlButtonTextFr(this.configManager.findValueString("dravanix.saml.button.text.fr"));
    profile.setSamlButtonTextPl(this.configManager.findValueString("dravanix.saml.button.text.pl"));
    profile.setSamlButtonTextEs(this.configManager.findValueString("dravanix.saml.button.text.es"));
    profile.setSamlButtonTextCs(this.configManager.findValueString("dravanix.saml.button.text.cs"));
    profile.setSamlButtonTextHr(this.configManager.findValueString("dravanix.saml.button.text.hr"));

    // A new object on each call; this class keeps no reference to it.
    return profile;
  }

  /**
   * add download disclaimer texts to profile
   * @param profile the config profile to add to
   */
  private void addDownloadDisclaimer(ConfigProfileREST profile) {
    // Asks which languages have a template named DownloadDisclaimer (first argument 1) and maps
    // each lower-cased code to disclaimerManager's text for the code in its original case.
    // Collectors.toMap throws IllegalStateException when two codes collide after lower-casing,
    // e.g. 'DE' and 'de', and throws on a null disclaimer value.
    profile.setDownloadDisclaimerTemplates(this.templateManager.findLanguagesByTemplateName(1, "DownloadDisclaimer")
      .stream().collect(Collectors.toMap(String::toLowerCase, disclaimerManager::findDownloadDisclaimer)));
  }

  /**
   * add login disclaimer texts to profile
   * @param profile the config profile to add to
   */
  private void addLoginDisclaimer(ConfigProfileREST profile) {
    // Same scheme as the download disclaimer, using the LoginDisclaimer template and
    // findLoginDisclaimer, with the same duplicate-key and null-value rules.
    profile.setLoginDisclaimerTemplates(this.templateManager.findLanguagesByTemplateName(1, "LoginDisclaimer").stream()
      .collect(Collectors.toMap(String::toLowerCase, disclaimerManager::findLoginDisclaimer)));
  }

  /**
   * add level 1 password protection data to profile
   * @param profile profile to add to
   */
  private void addLevel1PasswordProtection(ConfigProfileREST profile) {
    // The enabled flag is read as a primitive boolean and the mode as a string; both are set
    // whether or not the configuration lookup below succeeds.
    profile.setLevel1PasswordProtectionEnabled(loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.level1.passwordProtection.enabled"));
    profile.setLevel1PasswordProtectionMode(loadConfigService.loadValueString("dravanix.delivery.level1.passwordProtection.mode"));
    // Only a successful result fills the level 1 policy regex and hints; on failure those fields
    // keep ConfigProfileREST's starting values and the error value is dropped.
    Either<?, PasswordProtectionConfigurationDto> passwordConfig = this.getPasswordProtectionConfiguration.getConfiguration();
    if (Result.hasSucceeded(passwordConfig)) {
      PasswordProtectionConfigurationDto passwordProtectionConfigurationDto = Result.getSuccess(passwordConfig);
      profile.setLevel1PasswordPolicy(passwordProtectionConfigurationDto.passwordPolicyRegex());
      // Hints are set in two shapes: the full by-language map plus separate German and English
      // fields.
      profile.setLevel1PasswordPolicyHint(passwordProtectionConfigurationDto.passwordPolicyHintsByLanguage());
      profile.setLevel1PasswordPolicyHintDe(passwordProtectionConfigurationDto.passwordPolicyHintDE());
      profile.setLevel1PasswordPolicyHintEn(passwordProtectionConfigurationDto.passwordPolicyHintEN());
    }
  }

  /**
   * add secupass password policy templates to profile
   * @param profile the profile to add to
   */
  private void addSecuPassPasswordPolicies(ConfigProfileREST profile) {
    // Languages come from templates named SecupassPolicyHint (first argument 2). Each lower-cased
    // code maps to the hint found for the unchanged code, and toMap's duplicate-key and null-value
    // rules apply.
    profile.setSecupassPolicyHint(this.templateManager.findLanguagesByTemplateName(2, "SecupassPolicyHint")
      .stream()
      .collect(Collectors.toMap(String::toLowerCase, templateManager::findSecupassPolicyHintByIso6391LanguageCode)));
  }

  /**
   * Qualifiers pick these beans by name; LoadConfigService and GetPasswordProtectionConfiguration
   * further down are resolved by type only.
   */
  @Autowired
  public void setConfigManager(@Qualifier("configManager") IConfigManager configManager) {
    this.configManager = configManager;
  }

  @Autowired
  public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
    this.securityManager = securityManager;
  }

  @Autowired
  public void setDisclaimerManager(@Qualifier("disclaimerManager") IDisclaimerManager disclaimerManager) {
    this.disclaimerManager = disclaimerManager;
  }

  @Autowired
  public void setLicenseManager(@Qualifier("licenseManager") ILicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  @Autowired
  public void setSecuFormManager(@Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
    this.secuFormManager = secuFormManager;
  }

  @Autowired
  public void setTemplateManager(@Qualifier("templateManager") ITemplateManager templateManager) {
    this.templateManager = templateManager;
  }

  @Autowired
  public void setLoadConfigService(LoadConfigService loadConfigService) {
    this.loadConfigService = loadConfigService;
  }

  @Autowired
  public void setPipConfigurationPropertiesService(@Qualifier("pipConfigurationPropertiesService") PipConfigurationPropertiesService pipConfigurationPropertiesService) {
    this.pipConfigurationPropertiesService = pipConfigurationPropertiesService;
  }

  @Autowired
  public void setGetPasswordProtectionConfiguration(GetPasswordProtectionConfiguration getPasswordProtectionConfiguration) {
    this.getPasswordProtectionConfiguration = getPasswordProtectionConfiguration;
  }

  /**
   * Each protected getter reads one key through loadConfigService; being protected and non-final,
   * any single value can be overridden in a subclass without touching getConfigProfileREST.
   */
  protected String getCssColorTheme() {
    return loadConfigService.loadValueString("dravanix.layout.css.color.theme");
  }

  protected String getCssColorThemeHover() {
    return loadConfigService.loadValueString("dravanix.layout.css.color.themeHover");
  }

  protected String getSupportUrl() {
    return loadConfigService.loadValueString("dravanix.support.url");
  }

  protected String getPrivacyUrl() {
    return loadConfigService.loadValueString("dravanix.privacy.url");
  }

  protected String getSitenoticeUrl() {
    return loadConfigService.loadValueString("dravanix.sitenotice.url");
  }

  /**
   * Title getters feed the Map.of in getConfigProfileREST, so none of them may return null.
   */
  protected String getMaintenanceInfoTitleEnglish() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.english");
  }

  protected String getMaintenanceInfoTitleGerman() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.german");
  }

  protected String getMaintenanceInfoTitleFrench() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.french");
  }

  protected String getMaintenanceInfoTitlePolish() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.polish");
  }

  protected String getMaintenanceInfoTitleSpanish() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.spanish");
  }

  protected String getMaintenanceInfoTitleCzech() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.czech");
  }

  protected String getMaintenanceInfoTitleCroatian() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.title.croatian");
  }

  protected String getMaintenanceInfoBackgroundColor() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.background.color");
  }

  protected String getMaintenanceInfoButtonColor() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.button.color");
  }

  protected String getMaintenanceInfoTextColor() {
    return loadConfigService.loadValueString("dravanix.maintenanceInfo.text.color");
  }

  protected String getLayoutWebuiTitle() {
    return loadConfigService.loadValueString("dravanix.layout.webui.title");
  }

  protected String getSamlLoginUrl() {
    return loadConfigService.loadValueString("dravanix.saml.login.url");
  }

  protected String getProductHelpEndpoint() {
    return loadConfigService.loadValueString("dravanix.productHelp.config.endpoint");
  }

  protected String getProductHelpWorkspaceCode() {
    return loadConfigService.loadValueString("dravanix.productHelp.config.workspaceCode");
  }

  /**
   * The 'disclaimer.login.enabled' key is what feeds the acceptance-required flag.
   */
  protected Boolean getLoginDisclaimerAcceptanceRequired() {
    return loadConfigService.loadValueBoolean("dravanix.disclaimer.login.enabled");
  }

  protected Boolean getSubmitboxDisableGlobal() {
    return loadConfigService.loadValueBoolean("dravanix.submitBox.disable.global");
  }

  protected Boolean getSubmitboxRandomizeUrls() {
    return loadConfigService.loadValueBoolean("dravanix.submitBox.randomizeUrls");
  }

  protected Boolean getSubmitBoxTicketCaptchaEnabled() {
    return loadConfigService.loadValueBoolean("dravanix.submitBox.ticket.captcha.enabled");
  }

  protected String getCaptchaProvider() {
    return loadConfigService.loadValueString("dravanix.captcha.provider");
  }

  protected Boolean getAllowNoFiles() {
    return loadConfigService.loadValueBoolean("dravanix.delivery.allow.no.files");
  }

  /**
   * Passed to the profile as is, with no bounds check.
   */
  protected Integer getDeliveryMaxBodySize() {
    return loadConfigService.loadValueInt("dravanix.delivery.body.maxsize");
  }

  protected Boolean getMaintenanceInfoActivated() {
    return loadConfigService.loadValueBoolean("dravanix.maintenanceInfo.activated");
  }

  /**
   * Start and expiration are Long values passed through unchecked; nothing here verifies that
   * start comes before expiration.
   */
  protected Long getMaintenanceInfoStartDate() {
    return loadConfigService.loadValueLong("dravanix.maintenanceInfo.startDate");
  }

  protected Long getMaintenanceInfoExpirationDate() {
    return loadConfigService.loadValueLong("dravanix.maintenanceInfo.expirationDate");
  }

  protected Boolean getWizardFinished() {
    return loadConfigService.loadValueBoolean("dravanix.wizard.finished");
  }

  protected Boolean getProductHelpGlobalEnabled() {
    return loadConfigService.loadValueBoolean("dravanix.productHelp.global.enabled");
  }

  protected Integer getTfaCodeGenerationCount() {
    return loadConfigService.loadValueInt("dravanix.tfa.code.generation.count");
  }

  protected String getTfaCodeGeneration() {
    return loadConfigService.loadValueString("dravanix.tfa.code.generation");
  }

  protected String getLayoutStartPage() {
    return loadConfigService.loadValueString("dravanix.layout.startPage");
  }
}
