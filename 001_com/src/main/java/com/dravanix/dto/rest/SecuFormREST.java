/*
 * The settings of a SecuForm: naming and URL path, security level and language, look, disclaimer,
 * texts shown after a delivery, and footer links. Identity, owner and sender, activation state and
 * the child collections (recipients, fields, pages, translations, images) are not part of it, so
 * copying a form through this class copies its settings only.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SecuFormREST {

    private String name;

    private String trailingPath;

    private int securityLevel;

    private String defaultLanguage;

    private boolean useDarkTheme;

    private boolean hasCaptcha;

    private boolean showFullUsername;

    private boolean showEmail;

    private boolean onlyAuthenticatedSender;

    private boolean showCompanyLogo;

    private String textColor;

    private String buttonColor;

    private String buttonDisplay;

    private int transparency;

    private boolean hasDisclaimer;

    private String disclaimerHtml;

    private String disclaimerMarkdown;

    private String submitterNotificationMessage;

    private String description;

    private String secuFormDeliveredTitle;

    private String secuFormDeliveredMessage;

    private String secuFormDeliveredRedirectionUrl;

    private boolean processUse;

    private boolean hasFooter;

    private boolean hasSupportFooter;

    private String supportFooterLink;

    private boolean hasImpressumFooter;

    private String impressumFooterLink;

    private boolean hasPrivacyFooter;

    private String privacyFooterLink;
}
