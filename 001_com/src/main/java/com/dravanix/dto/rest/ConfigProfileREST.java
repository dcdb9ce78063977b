/*
 * The server settings a REST client needs to set itself up, as ConfigProfileRestInitializer
 * collects them: password policies and their hints, layout and links, the allowed security
 * levels, delivery, submit box and SecuRooms switches, the maintenance banner, disclaimers,
 * product improvement program, sign-up, SSO and SAML settings, product help and the licence's
 * customer id. Per-language texts are maps keyed by the two-letter language code. A value the
 * initializer does not set stays null.
 */
package com.dravanix.dto.rest;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ConfigProfileREST {

    // password policies
    private String passwordPolicy;
    private Map<String, String> passwordPolicyHint;
    private String secupassPolicy;
    private Map<String, String> secupassPolicyHint;

    // layout and links
    private String cssColorTheme;
    private String cssColorThemeHover;
    private String supportUrl;
    private String privacyUrl;
    private String sitenoticeUrl;
    private String layoutWebuiTitle;
    private String layoutStartPage;

    // security levels and SecuRooms
    private Boolean allowSecurityLevel1;
    private Boolean allowSecurityLevel2;
    private Boolean allowSecurityLevel3;
    private Boolean allowSecurityLevel4;
    private Boolean allowCreationOfUnencryptedSecurooms;
    private Boolean allowCreationOfEncryptedSecurooms;

    // deliveries
    private Boolean deliveryShareDeletable;
    private Long deliveryCleanupExpirationMin;
    private Long deliveryCleanupExpirationMax;
    private Boolean allowNoFiles;
    private Integer deliveryMaxBodySize;
    private Boolean deliveryEmailHideAttachments;
    private Boolean downloadLevel1Anonymous;
    private String[] allowedMimeTypes;

    // level 1 password protection
    private Boolean level1PasswordProtectionEnabled;
    private String level1PasswordProtectionMode;
    private String level1PasswordPolicy;
    private Map<String, String> level1PasswordPolicyHint;
    private String level1PasswordPolicyHintDe;
    private String level1PasswordPolicyHintEn;

    // disclaimers
    private Boolean loginDisclaimerAcceptanceRequired;
    private Map<String, String> loginDisclaimerTemplates;
    private Boolean downloadDisclaimerEnabled;
    private String[] downloadDisclaimerSubjectPrefixes;
    private Map<String, String> downloadDisclaimerTemplates;

    // submit box
    private Boolean submitboxGlobalDisabled;
    private Boolean submitboxRandomizeUrls;
    private Boolean submitBoxTicketCaptchaEnabled;
    private String captchaProvider;
    private String submitboxBackgroundName;
    private String submitboxPrimaryColor;
    private String submitboxTextColor;
    private Boolean showCompanyLogo;

    // maintenance banner
    private Boolean maintenanceInfoActivated;
    private String maintenanceInfoBackgroundColor;
    private String maintenanceInfoButtonColor;
    private String maintenanceInfoTextColor;
    private Long maintenanceInfoStartDate;
    private Long maintenanceInfoExpirationDate;
    private Map<String, String> maintenanceInfoTitle;
    private Map<String, String> maintenanceInfoContent;

    // two-factor codes
    private Integer tfaCodeGenerationCount;
    private String tfaCodeGeneration;

    // product improvement program
    private Boolean productImprovementProgramEnabled;
    private Boolean productImprovementProgramGlobalEnabled;
    private String pipConfigApikey;
    private String pipConfigEnvironment;
    private String pipConfigUrl;
    private Boolean pipConfigPipEnabled;

    // accounts, sessions and sign-on
    private Boolean wizardFinished;
    private Boolean enterpriseUIEnabled;
    private String customerId;
    private Boolean signUpEnabled;
    private Boolean ssoEnabled;
    private Boolean passwordResetEnabled;
    private Integer sessionMaxKeepaliveSeconds;
    private Integer classicOutlookSessionTimeoutSeconds;

    // SAML
    private Boolean samlEnabled;
    private String samlLoginUrl;
    private String samlButtonTextEn;
    private String samlButtonTextDe;
    private String samlButtonTextFr;
    private String samlButtonTextPl;
    private String samlButtonTextEs;
    private String samlButtonTextCs;
    private String samlButtonTextHr;

    // product help
    private Boolean productHelpGlobalEnabled;
    private String productHelpEndpoint;
    private String productHelpWorkspaceCode;
}
