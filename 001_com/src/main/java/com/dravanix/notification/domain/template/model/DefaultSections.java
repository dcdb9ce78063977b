/*
 * The sections every notification mail ends with: an information section (title, text and a
 * "learn more" button) and a footer (a title linking to the server, and buttons to the help
 * center, site notice and privacy pages that are configured).
 */
package com.dravanix.notification.domain.template.model;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public final class DefaultSections {

    private final TextField infoTitle;

    private final TextField infoBody;

    private final TemplateButtonData infoButton;

    /**
     * The footer's title, linking to the server.
     */
    private final TemplateButtonData footerTitle;

    private final List<TemplateButtonData> footerButtons;
}
