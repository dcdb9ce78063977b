/*
 * Sends each receiving user one digest of files that others shared in datarooms. Activities arrive
 * keyed by receiving user, and all users are fetched in a single lookup. For each known user, the
 * activities are grouped by dataroom. The text is then built by nesting dataroom, user and folder,
 * while activity by the receiving user is skipped. A configured maximum caps the file names listed
 * per folder and adds a remainder line. Today's date is formatted for the user's language and
 * appears in both the title and the overview line.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.reporting.domain.dataroom.infrastructure.DataroomFileSharedActivity;
import com.dravanix.server.manager.notification.viewmodel.DataroomActivity;
import com.dravanix.server.manager.notification.viewmodel.FolderActivity;
import com.dravanix.server.manager.notification.viewmodel.UserActivity;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;
import lombok.val;

@Log4j2
public class NotifyAboutDataroomActivityService extends BaseNotificationService {

  /**
   * Supplies the batch lookup of the notification view of each user, keyed by UUID string.
   */
  private final FindUserByUuid findUserByUuid;
  /**
   * Read on each call for the display cap, so a changed value applies to later folders without a
   * restart of this service.
   */
  private final LoadConfigService loadConfigService;

  public NotifyAboutDataroomActivityService(
      NotificationTemplating notificationTemplating,
      FindUserByUuid findUserByUuid,
      LoadConfigService loadConfigService) {
    super(notificationTemplating);
    this.findUserByUuid = findUserByUuid;
    this.loadConfigService = loadConfigService;
  }

  @Override
  protected NotificationType getNotificationType() {
    return NotificationType.NOTIFY_DATAROOM_ACTIVITY;
  }

  private int getMaxSharedFilesToBeDisplayed() {
    // This is called up to three times per folder, in the threshold check, the remainder count and
    // the file list, so all three share the configured value.
    return loadConfigService.loadValueIntPrimitive(
        "dravanix.securooms.notification.max.displayed.newfiles");
  }

  public void notifyAboutDataroomActivities(
      final Map<SecutransferUserId, Set<DataroomFileSharedActivity>>
          receivingUserDataroomActivityMap) {
    // Returning early keeps an empty map from starting a user lookup.
    if (receivingUserDataroomActivityMap.isEmpty()) {
      return;
    }
    // Ids are turned into strings so they match getUuid of the views. Collectors.toMap throws
    // IllegalStateException if two views share a UUID.
    final var initsDtosMap =
        findUserByUuid
            .findNotificationViewsByUuids(
                receivingUserDataroomActivityMap.keySet().stream()
                    .map(id -> id.getId().toString())
                    .toList())
            .stream()
            .collect(
                Collectors.toMap(
                    IUserRepository.UserNotificationViewWithUuid::getUuid, Function.identity()));
    receivingUserDataroomActivityMap.forEach(
        (userId, dataroomActivitySet) -> {
          var receivingUser = initsDtosMap.get(userId.getId().toString());
          // A missing view means the user is gone. The return leaves only this lambda call, so the
          // other users still get their mails.
          if (receivingUser == null) {
            log.warn(
                "Skipping DataroomActivity notification for no longer existing user [{}]. This could be an orphaned AssignedAccessRole.",
                userId);
            return;
          }

          val templateHolder = getTemplateHolder(receivingUser.getLanguage());

          queueNotificationForSending(
              createTemplateData(
                  templateHolder,
                  receivingUser,
                  getReceivingUserDataroomActivity(dataroomActivitySet),
                  new Locale(templateHolder.getLanguage().getLanguage())),
              receivingUser.getAddress(),
              templateHolder.prefixedSubject());
        });
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(
          TemplateHolder templateHolder,
          IUserRepository.UserNotificationViewWithUuid receivingUser,
          Map<String, DataroomActivity> receivingUserDataroomActivity,
          Locale locale) {

    // The date is today in the system default zone, in the short localized style.
    return createTemplateData(
        templateHolder,
        receivingUser,
        receivingUserDataroomActivity,
        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
            .withLocale(locale)
            .format(LocalDate.now(ZoneId.systemDefault())));
  }

  /**
   * Taking the date as a finished string lets the same text feed both the title and the overview
   * line, and lets callers pin the date.
   */
  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(
          TemplateHolder templateHolder,
          IUserRepository.UserNotificationViewWithUuid receivingUser,
          Map<String, DataroomActivity> receivingUserDataroomActivity,
          String currentLocalDateAsString) {

    val mainTitle = templateHolder.mainTitle(currentLocalDateAsString);

    val mainBody =
        createDataroomActivitiesText(
            templateHolder, receivingUser, receivingUserDataroomActivity, currentLocalDateAsString);

    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle, MailtextTypeData.from(mainBody), InfoSectionDataType.DATAROOM);
  }

  private Map<String, DataroomActivity> getReceivingUserDataroomActivity(
      final Set<DataroomFileSharedActivity> dataroomFileSharedActivitiesSet) {
    // Keys are dataroom id strings. The first entry for a dataroom creates its DataroomActivity,
    // and later ones are added to it. Because a HashMap is used, the order of datarooms in the
    // mail is not fixed.
    final Map<String, DataroomActivity> receivingUserDataroomActivity = new HashMap<>();
    dataroomFileSharedActivitiesSet.forEach(
        dataroomActivityEntry -> {
          final var dataroomId = dataroomActivityEntry.dataroomId().toString();
          var dataroomActivity = receivingUserDataroomActivity.get(dataroomId);
          if (dataroomActivity != null) {
            dataroomActivity.addUserActivity(dataroomActivityEntry);
          } else {
            receivingUserDataroomActivity.put(dataroomId, DataroomActivity.from(dataroomActivityEntry));
          }
        });
    return receivingUserDataroomActivity;
  }

  private TextField createDataroomActivitiesText(
      TemplateHolder templateHolder,
      IUserRepository.UserNotificationViewWithUuid receivingUser,
      Map<String, DataroomActivity> dataroomActivityMap,
      String currentLocalDateAsString) {

    // The body is one overview line, a blank line, then one block per dataroom, joined into a
    // single TextField.
    List<TextField> mainBodyTextFields = new ArrayList<>();

    mainBodyTextFields.add(
        templateHolder.messageTextField("main.overview", currentLocalDateAsString));
    mainBodyTextFields.add(TextField.from("\n\n"));

    for (Map.Entry<String, DataroomActivity> dataroomEntry : dataroomActivityMap.entrySet()) {
      handleDataroomActivity(templateHolder, receivingUser, dataroomEntry, mainBodyTextFields);
    }

    return TextField.from(mainBodyTextFields.toArray(TextField[]::new));
  }

  private void handleDataroomActivity(
      TemplateHolder templateHolder,
      IUserRepository.UserNotificationViewWithUuid receivingUser,
      Map.Entry<String, DataroomActivity> dataroomEntry,
      List<TextField> mainBodyTextFields) {

    String dataroomName = dataroomEntry.getValue().getDataroomName();

    // If every user activity in a dataroom came from the receiving user, the block is still added,
    // with an empty activity list.
    List<TextField> activitiesInDataroom = new ArrayList<>();

    for (var userActivityEntry : dataroomEntry.getValue().getUserActivities().entrySet()) {

      if (isUserActivityFromReceivingUser(receivingUser, userActivityEntry)) {
        continue; // Skip activities by the receiving user
      }

      // Activities are collected per folder of this user into the shared list for the dataroom.
      handleUserActivity(templateHolder, userActivityEntry, activitiesInDataroom);
    }

    mainBodyTextFields.add(
        templateHolder.messageTextField(
            TemplateMessageKey.DATAROOMACTIVITY_MAIN_DATAROOM_ACTIVITIES.getValue(),
            dataroomName,
            TextField.from(activitiesInDataroom.toArray(TextField[]::new))));
  }

  private void handleUserActivity(
      TemplateHolder templateHolder,
      Map.Entry<String, UserActivity> userActivityEntry,
      List<TextField> activitiesInDataroom) {

    String displayName = userActivityEntry.getValue().getDisplayName();
    var folderActivities = userActivityEntry.getValue().getFolderActivities().entrySet();

    for (var folderActivityEntry : folderActivities) {
      activitiesInDataroom.add(
          gatherFolderActivities(templateHolder, folderActivityEntry, displayName));

      // A blank line follows every folder text, including the last one.
      activitiesInDataroom.add(TextField.from("\n\n"));
    }
  }

  private TextField gatherFolderActivities(
      TemplateHolder templateHolder,
      Map.Entry<String, FolderActivity> folderActivityEntry,
      String displayName) {

    var folderEntry = folderActivityEntry.getValue();
    var numberOfSharedFiles = folderEntry.getNumberOfSharedFiles();

    var displayNumberOfNewFiles = TextField.empty();

    // With a maximum of 5 and 8 shared files, othersNumber is 3. The plural marker is added, and a
    // line naming the 3 further files follows the list. With exactly 5, no remainder line appears.
    if (numberOfSharedFiles > getMaxSharedFilesToBeDisplayed()) {

      var othersNumber = numberOfSharedFiles - getMaxSharedFilesToBeDisplayed();

      var pluralSuffix =
          othersNumber > 1 ? templateHolder.messageTextField("main.plural") : TextField.empty();

      displayNumberOfNewFiles =
          TextField.from(
              TextField.from("\n"),
              templateHolder.messageTextField(
                  "main.useractivities.others", othersNumber, pluralSuffix));
    }

    // The list comes from the names string, while the counts come from numberOfSharedFiles, so the
    // two are kept apart.
    String folderFiles = getFilesString(folderEntry);

    var folderName = folderEntry.getFolderName();

    String folderLink = buildFolderLink(folderEntry);

    // The plural marker is set only for counts above 1, so 0 and 1 get the singular form.
    var grammar =
        numberOfSharedFiles > 1
            ? templateHolder.messageTextField("main.plural")
            : TextField.empty();

    return templateHolder.messageTextField(
        TemplateMessageKey.DATAROOMACTIVITY_MAIN_FOLDER_ACTIVITIES.getValue(),
        displayName,
        numberOfSharedFiles,
        folderName,
        folderLink,
        folderFiles,
        displayNumberOfNewFiles,
        grammar);
  }

  private static boolean isUserActivityFromReceivingUser(
      IUserRepository.UserNotificationViewWithUuid receivingUser,
      Map.Entry<String, UserActivity> userActivityEntry) {
    // Keys of user activities are compared as strings with the UUID of the view, so both must use
    // the same UUID text form.
    return userActivityEntry.getKey().equals(receivingUser.getUuid());
  }

  private String buildFolderLink(FolderActivity folderEntry) {
    return configManagerAdapter.getBaseUrl()
        + "/securooms/dataroom/"
        + folderEntry.getFolderId();
  }

  private String getFilesString(FolderActivity folderActivityEntry) {
    // Names are split on newlines and capped at the maximum, then each gets a bullet and they are
    // joined again. An empty names string still yields one bullet with no name.
    return Arrays.stream(folderActivityEntry.getNamesOfFilesShared().split("\n"))
        .limit(getMaxSharedFilesToBeDisplayed())
        .map(entry -> "• " + entry)
        .collect(Collectors.joining("\n"));
  }
}
