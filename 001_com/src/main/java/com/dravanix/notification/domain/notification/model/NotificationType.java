/*
 * Lists the notification kinds as enum constants. Each carries a fixed string identifier, set
 * through a Lombok-generated constructor and read through a Lombok-generated getType().
 */
package com.dravanix.notification.domain.notification.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NotificationType {
  /**
   * The string is not derived from the constant name. Most values drop the NOTIFY_ prefix and use
   * camel case, but several differ entirely, so take the value from getType() rather than building
   * it from name().
   */
  NOTIFY_ACCOUNT_CLEANUP("AccountCleanup"),
  NOTIFY_ACCOUNT_CLEANUP_REMINDER("AccountCleanupReminder"),
  NOTIFY_ACCOUNT_CREATED("AccountCreated"),
  NOTIFY_ACTIVATION_LINK("ActivationLink"),
  /**
   * Here the string names something different from the constant, so searching for one will not
   * find the other.
   */
  NOTIFY_ADMIN_ABOUT_TRIAL_ACCOUNT_DEACTIVATION("TrialPeriodExpired"),
  NOTIFY_ADMIN_BRUTE_FORCE_ATTACK("BruteForceAttackAdmin"),
  NOTIFY_DATAROOM_ACCESS_RECEIVED("DataroomAccessReceived"),
  NOTIFY_DATAROOM_ONBOARDING("DataroomOnboarding"),
  NOTIFY_DELIVERY_FAILURE("DeliveryFailure"),
  NOTIFY_DOWNLOAD_COMMITTED("DownloadCommitted"),
  /**
   * The e2ee identifiers begin with a lowercase letter while most others begin uppercase, so
   * letter case cannot be inferred from the constant.
   */
  NOTIFY_E2EE_DATAROOM_ACCESS_RECEIVED_FOR_USER_WITHOUT_SECUPASS("e2eeDataroomAccessReceivedForUserWithoutSecupass"),
  NOTIFY_E2EE_DATAROOM_ACCESS_RECEIVED_FOR_USER_WITH_SECUPASS("e2eeDataroomAccessReceivedForUserWithSecupass"),
  NOTIFY_E2EE_DATAROOM_FILE_ACCESS_APPROVAL_FOR_INVITER("e2eeDataroomFileAccessApprovalForInviter"),
  NOTIFY_E2EE_DATAROOM_FILE_ACCESS_GRANTED("e2eeDataroomFileAccessGranted"),
  NOTIFY_E2EE_DATAROOM_ONBOARDING("e2eeDataroomOnboarding"),
  NOTIFY_EMAIL_UPDATE("EmailUpdate"),
  NOTIFY_FOLDER_ACCESS_RECEIVED("FolderAccessReceived"),
  NOTIFY_FOLDER_ONBOARDING("FolderOnboarding"),
  NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL("LoginAccountVerificationEmail"),
  NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL_USER_DISABLED("LoginAccountVerificationEmailUserDisabled"),
  NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL_USER_DISABLED_ADMIN("LoginAccountVerificationEmailUserDisabledAdmin"),
  NOTIFY_NEW_DELIVERY("NewDelivery"),
  NOTIFY_NEW_DELIVERY_LEVEL3_WITHOUT_SECUPASS("NewDeliveryLevel3WithoutSecupass"),
  NOTIFY_NEW_DELIVERY_LEVEL3_WITHOUT_USER("NewDeliveryLevel3WithoutUser"),
  NOTIFY_NEW_DELIVERY_LEVEL4_WITHOUT_SECUPASS("NewDeliveryLevel4WithoutSecupass"),
  NOTIFY_NEW_DELIVERY_LEVEL4_WITHOUT_USER("NewDeliveryLevel4WithoutUser"),
  NOTIFY_NOW_ACCESSIBLE_DELIVERY("NowAccessibleDelivery"),
  NOTIFY_OTL_UPDATE("OutlookPluginUpdateNeeded"),
  NOTIFY_PASSWORD_RESET("PasswordReset"),
  NOTIFY_PASSWORD_RESET_SUCCESSFUL("PasswordResetSuccessful"),
  NOTIFY_PROMPT_CHANGE_SECUPASS("PromptChangeSecupass"),
  NOTIFY_RECIPIENT_NOT_NOTIFIED("RecipientNotNotified"),
  NOTIFY_REDISTRIBUTABLE_E2E_DELIVERY("RedistributableE2E"),
  NOTIFY_SECUFORM_CREATOR_RECIPIENT_NOT_NOTIFIED("SecuFormCreatorRecipientNotNotified"),
  NOTIFY_SECUFORM_RECIPIENT_NOT_NOTIFIED("SecuFormRecipientNotNotified"),
  NOTIFY_SECUFORM_SUBMITTER("SecuFormSubmitterConfirmation"),
  NOTIFY_SECUPASS_ACTIVATED("SecuPassActivated"),
  NOTIFY_SUBMIT_CONFIRMATION("SubmitConfirmation"),
  NOTIFY_SUBMIT_TICKET_CREATED("SubmitTicketCreated"),
  NOTIFY_TFA("TFA"),
  NOTIFY_TFAVAA("TFAVAA"),
  NOTIFY_TRIAL_PERIOD_REMINDER("TrialPeriodReminder"),
  NOTIFY_TRIAL_PERIOD_STARTED("TrialPeriodStarted"),
  NOTIFY_USER_BRUTE_FORCE_ATTACK("BruteForceAttackUser"),
  NOTIFY_USER_DATA("UserData"),
  /**
   * Constants up to here are in alphabetical order, and from here on they are appended out of
   * order. ordinal() follows declaration order, so inserting a constant in the middle shifts every
   * later ordinal, while appending keeps the existing ones.
   */
  NOTIFY_SERVER_SETUP_SUCCESS("ServerSetupSuccess"),
  NOTIFY_MAX_LICENSED_SECUROOMS_USERS_EXCEEDED("MaxLicensedSecuRoomsUsersExceeded"),
  NOTIFY_MAX_LICENSED_SECUROOMS_USERS_EXCEEDED_BESTANDSKUNDEN("MaxLicensedSecuRoomsUsersExceededBestandskunden"),
  NOTIFY_REVIEW_FAILED("ReviewFailed"),
  NOTIFY_FILE_REVIEW_FAILED("FileReviewFailed"),
  NOTIFY_DATAROOM_ACTIVITY("DataroomActivity"),
  NOTIFY_NO_PASSWORD_RESET_POSSIBLE_FOR_SSO("NoPasswordResetPossibleForSSO"),
  NOTIFY_NO_PASSWORD_RESET_POSSIBLE_FOR_ROOT_ACCOUNT("NoPasswordResetPossibleForRootAccount"),
  NOTIFY_ABOUT_SAML_LICENSE_INCONSISTENCY("SamlLicenseInconsistency"),
  NOTIFY_ABOUT_SAML_RP_CERTIFICATE_EXPIRATION("SamlRpCertificateExpiration"),
  NOTIFY_ABOUT_ENTRA_SECRET_EXPIRATION("EntraSecretExpiration"),
  /**
   * The semicolon closes the constant list, so adding a constant after this one means turning it
   * into a comma.
   */
  NOTIFY_DOMAIN_APPROVED("DomainApproved");

  /**
   * Final and set once per constant when the enum is initialised, so an identifier cannot change
   * at run time.
   */
  private final String type;
}
