/*
 * Emails each given administrator a list of accounts whose Outlook add-in is outdated. For every
 * admin, the template holder follows that admin's language, and createTemplateData rebuilds the
 * content from two configuration values, the cached current add-in version and the list of users
 * with their versions. The result is queued to the admin's email with the unprefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.service.OutlookUpdateCounterService;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutOutlookAddinUpdateNeededService extends BaseNotificationService{

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_OTL_UPDATE;

    /**
     * Supplies the cached current add-in version shown in the body.
     */
    private final OutlookUpdateCounterService outlookUpdateCounterService;
    /**
     * Reads the download URL and the base URL by key on every template build.
     */
    private final LoadConfigService loadConfigService;


    public NotifyAboutOutlookAddinUpdateNeededService(
            NotificationTemplating notificationTemplating,
            OutlookUpdateCounterService outlookUpdateCounterService,
            LoadConfigService loadConfigService
    ){
        super(notificationTemplating);
        this.outlookUpdateCounterService = outlookUpdateCounterService;
        this.loadConfigService = loadConfigService;
    }

    /**
     * The map holds each user together with a version string, and notListedUsersCount is the
     * number of further accounts that are only mentioned as a count.
     */
    protected Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, Map<IUser, String> usersWithOutdatedOTLPluginVersion, int notListedUsersCount) {
        String downloadUrl = loadConfigService.loadValueString("dravanix.outlook.download.url");
        String baseUrl = loadConfigService.loadValueString("dravanix.base.url");

        TextField mainTitle = templateHolder.mainTitle();
        // Builds one line per entry in the map's iteration order: users a@x with 1.2 and b@y with
        // 1.3 give "- a@x - 1.2" and "- b@y - 1.3" joined by a newline. An empty map yields an
        // empty string.
        String usersAsList = usersWithOutdatedOTLPluginVersion.entrySet().stream()
                .map(entry -> "- " + entry.getKey().getAddress() + " - " + entry.getValue()).collect(Collectors.joining("\n"));
        String others = "";
        // Only a positive count adds the localised "main.others" line, for example with 5 as its
        // argument. A count of zero or less leaves others empty.
        if(notListedUsersCount > 0) {
            others = templateHolder.message("main.others", notListedUsersCount);
        }
        String currentAddinVersion = outlookUpdateCounterService.getCachedVersion();
        // The download URL must parse as an HttpReference, or the whole build returns that
        // failure, cast to ArgumentRelatedValidationErrors, and no button is made.
        var downloadUrlHref = HttpReference.from(downloadUrl);
        if (Result.hasFailed(downloadUrlHref)) {
            return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(downloadUrlHref));
        }
        TemplateButtonData mainButton = templateHolder.mainButton(downloadUrlHref);
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(usersAsList, others, currentAddinVersion, baseUrl, downloadUrl),
                        mainButton
                ),
                InfoSectionDataType.DRAVANIX_PRODUCTS
        );
    }

    public void notifyAdminsAboutAccountsWithOutdatedOTLPlugin(List<IUser> adminUsers,  Map<IUser, String> usersWithOutdatedOTLPluginVersion, int notListedUsersCount){
        // Each admin gets content built separately in their own language. An empty admin list
        // queues nothing, and every iteration reloads the configuration values.
        for(IUser masterAdmin : adminUsers){
            TemplateHolder templateHolder = getTemplateHolder(masterAdmin.getLanguage());
            // This service sends to getEmail() with the plain subject(), while the other services
            // send to getAddress() with prefixedSubject().
            queueNotificationForSending(createTemplateData(templateHolder, usersWithOutdatedOTLPluginVersion, notListedUsersCount), masterAdmin.getEmail(), templateHolder.subject());
        }
    }
}
