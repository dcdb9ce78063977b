/*
 * Completes a notification's title and main part to the template data of a whole mail by adding
 * the default sections in the mail's language. A data room information section is only shown
 * while the data room module is on; otherwise the mail informs about file transfer.
 */
package com.dravanix.notification.domain.template.application;

import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.model.DefaultSections;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CreateTemplateDataWithDefaultSections {

    private static final String DATAROOM_MODULE = "config.group.datarooms";

    private final ConfigManagerAdapter configManagerAdapter;

    private final CreateDefaultSections createDefaultSections;

    private final IModuleConfigManager moduleConfigManager;

    /**
     * A null language means the configured default language. Fails with the sections' validation
     * errors when they cannot be built.
     */
    public Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateDataWithDefaultSections(
            TextField mainTitle,
            TemplateLayoutTypeData mainBody,
            Locale language,
            String utmContent,
            InfoSectionDataType infoSectionType) {
        Locale mailLanguage = language != null ? language : configManagerAdapter.getDefaultLanguage();
        InfoSectionDataType shownInfoSection = infoSectionType == InfoSectionDataType.DATAROOM && !moduleConfigManager.isModuleEnabled(DATAROOM_MODULE)
                ? InfoSectionDataType.FILE_TRANSFER
                : infoSectionType;

        Either<ArgumentRelatedValidationErrors, DefaultSections> sections =
                createDefaultSections.createDefaultSections(mailLanguage, utmContent, shownInfoSection);
        if (Result.hasFailed(sections)) {
            return Result.fail(Result.getFailure(sections));
        }
        return Result.success(TemplateData.from(mainTitle, mainBody, Result.getSuccess(sections), mailLanguage));
    }
}
