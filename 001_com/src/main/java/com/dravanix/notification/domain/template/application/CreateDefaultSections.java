/*
 * Builds the sections that end every notification mail, in the mail's language: the information
 * section of the chosen kind, whose "learn more" link is tagged with the notification it appears
 * in, and the footer with a button for each help center, site notice and privacy page that is
 * configured.
 */
package com.dravanix.notification.domain.template.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessages;
import com.dravanix.notification.domain.template.model.DefaultSections;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateConfigData;
import com.dravanix.notification.domain.template.model.UrlReference;

import io.vavr.control.Either;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CreateDefaultSections {

    private final TemplateMessages templateMessages;

    private final ConfigManagerAdapter configManagerAdapter;

    /**
     * Fails when the information link or the footer link that the texts give is no valid URL; a
     * configured footer page that is no http(s) URL is left out instead.
     */
    public Either<ArgumentRelatedValidationErrors, DefaultSections> createDefaultSections(Locale language, String utmContent,
                                                                                        InfoSectionDataType infoSectionType) {
        TemplateConfigData config = configManagerAdapter.getTemplateConfigData();
        String baseUrl = config.getBaseUrl().toString();
        InfoKeys infoKeys = InfoKeys.of(infoSectionType);

        // The information link is a text of its own (with the base URL as argument), tagged so
        // that visits can be told apart by the notification they came from.
        String infoLink = templateMessages.getRawMessage(language, TemplateMessageKey.GENERAL_PREFIX, infoKeys.link(), baseUrl);
        Either<ArgumentRelatedValidationErrors, HttpReference> infoReference = HttpReference.from(
                infoLink + (infoLink.contains("?") ? "&" : "?") + "utm_medium=email&utm_content="
                        + URLEncoder.encode(utmContent, StandardCharsets.UTF_8));
        if (Result.hasFailed(infoReference)) {
            return Result.fail(Result.getFailure(infoReference));
        }
        Either<ArgumentRelatedValidationErrors, HttpReference> footerReference = HttpReference.from(
                templateMessages.getRawMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.FOOTER_TITLE_LINK, baseUrl));
        if (Result.hasFailed(footerReference)) {
            return Result.fail(Result.getFailure(footerReference));
        }

        List<TemplateButtonData> footerButtons = new ArrayList<>();
        addFooterButton(footerButtons, language, config.getHelpCenterUrl(), TemplateMessageKey.FOOTER_HELP_CENTER_BUTTON_TEXT);
        addFooterButton(footerButtons, language, config.getSiteNoticeUrl(), TemplateMessageKey.FOOTER_SITE_NOTICE_BUTTON_TEXT);
        addFooterButton(footerButtons, language, config.getPrivacyUrl(), TemplateMessageKey.FOOTER_PRIVACY_BUTTON_TEXT);

        return Result.success(new DefaultSections(
                templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, infoKeys.title()),
                templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, infoKeys.body()),
                TemplateButtonData.from((UrlReference) Result.getSuccess(infoReference),
                        templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.INFO_BODY_LEARNMORE)),
                TemplateButtonData.from((UrlReference) Result.getSuccess(footerReference),
                        templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.FOOTER_TITLE_TEXT)),
                List.copyOf(footerButtons)));
    }

    private void addFooterButton(List<TemplateButtonData> footerButtons, Locale language, String url, TemplateMessageKey label) {
        if (url == null) {
            return;
        }
        HttpReference.from(url).forEach(reference -> footerButtons.add(TemplateButtonData.from(
                (UrlReference) reference, templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, label))));
    }

    /**
     * The general texts of one kind of information section.
     */
    private record InfoKeys(TemplateMessageKey title, TemplateMessageKey body, TemplateMessageKey link) {

        static InfoKeys of(InfoSectionDataType type) {
            return switch (type) {
                case FILE_TRANSFER -> new InfoKeys(TemplateMessageKey.INFO_FILETRANSFER_TITLE, TemplateMessageKey.INFO_FILETRANSFER_BODY,
                        TemplateMessageKey.INFO_FILETRANSFER_LINK);
                case DATAROOM -> new InfoKeys(TemplateMessageKey.INFO_DATAROOM_TITLE, TemplateMessageKey.INFO_DATAROOM_BODY,
                        TemplateMessageKey.INFO_DATAROOM_LINK);
                case DELIVERY -> new InfoKeys(TemplateMessageKey.INFO_DELIVERY_TITLE, TemplateMessageKey.INFO_DELIVERY_BODY,
                        TemplateMessageKey.INFO_DELIVERY_LINK);
                case DRAVANIX_PRODUCTS -> new InfoKeys(TemplateMessageKey.INFO_FTAPIPRODUCTS_TITLE, TemplateMessageKey.INFO_FTAPIPRODUCTS_BODY,
                        TemplateMessageKey.INFO_FTAPIPRODUCTS_LINK);
            };
        }
    }
}
