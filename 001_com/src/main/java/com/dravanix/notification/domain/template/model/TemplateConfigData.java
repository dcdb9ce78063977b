/*
 * The settings that shape every notification mail, read at once from the configuration: the
 * server's base URL and name, the colour of links and buttons, and the help center, site notice
 * and privacy pages the footer links to (null where none is configured).
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class TemplateConfigData {

    private final UrlReference baseUrl;

    private final String serverName;

    private final String linkColor;

    private final String helpCenterUrl;

    private final String siteNoticeUrl;

    private final String privacyUrl;
}
