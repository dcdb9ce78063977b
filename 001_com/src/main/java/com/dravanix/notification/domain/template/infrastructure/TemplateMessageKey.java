/*
 * Names the localization keys that notification templates look up, each constant holding the exact
 * string returned by getValue. Some values are single undotted words such as "accountcreated",
 * "general" or "tfa", others are dot-separated paths such as "main.body.detailsmap.files"; the
 * string is what counts, and a constant's name and its value need not match in shape. No two
 * constants in the list share a value.
 */
package com.dravanix.notification.domain.template.infrastructure;

/**
 * Custom localization-keys used by notification templates.
 */
public enum TemplateMessageKey {

	/**
	 * Values are case-sensitive strings kept exactly as written, so no fixed rule derives them
	 * from the constant names; SECUFORMNAME, for example, holds "secuformName" with a capital N.
	 */
	ACCOUNTCREATED("accountcreated"),
	ACCOUNTCLEANUP("accountcleanup"),
	ACCOUNTCLEANUPREMINDER("accountcleanupreminder"),
	/**
	 * Only this entry of the account cleanup group uses a dot; its value "accountcleanup.action"
	 * starts with the "accountcleanup" value of ACCOUNTCLEANUP.
	 */
	ACCOUNTCLEANUP_ACTION("accountcleanup.action"),
	ACTIVATIONLINK("activationlink"),
	PASSWORDRESET("passwordreset"),
	PASSWORDRESETSUCCESSFUL("passwordresetsuccessful"),
	PROMPTCHANGESECUPASS("promptchangesecupass"),

	/**
	 * The attachment keys share the "attachment." segment, but this enum has no undotted
	 * "attachment" key of their own.
	 */
	ATTACHMENT_COUNT("attachment.count"),
	ATTACHMENT_MORE("attachment.more"),
	/**
	 * The segment after "main." is camelCase, "main.mailText", so a lookup written as
	 * "main.mailtext" would be a different string.
	 */
	MAIN_MAILTEXT("main.mailText"),
	DATAROOMACCESSRECEIVED("dataroomaccessreceived"),
	E2EEDATAROOMACCESSRECEIVEDFORUSERWITHSECUPASS("e2eedataroomaccessreceivedforuserwithsecupass"),
	E2EEDATAROOMACCESSRECEIVEDFORUSERWITHOUTSECUPASS("e2eedataroomaccessreceivedforuserwithoutsecupass"),
	E2EEDATAROOMFILEACCESSGRANTED("e2eedataroomfileaccessgranted"),
	FOLDERONBOARDING("folderonboarding"),
	/**
	 * Unlike the undotted values around it, this value separates its words with dots:
	 * "dataroom.access.role".
	 */
	DATAROOM_ACCESS_ROLE("dataroom.access.role"),
	DOWNLOADCOMMITTED("downloadcommitted"),
	OUTLOOKPLUGINUPDATENEEDED("outlookpluginupdateneeded"),
	/**
	 * The constant name suggests "main.body.encrypted", but the value is
	 * "main.body.message.encrypted"; "main.body.encrypted" belongs to MAIN_BODY_ENCRYPTED further
	 * down, so the two must not be swapped.
	 */
	DOWNLOADCOMMITTED_MAIN_BODY_ENCRYPTED("main.body.message.encrypted"),
	/**
	 * Value "quote.label" has no "main." segment and differs from MAIN_QUOTE_LABEL, whose value is
	 * "main.quote.label".
	 */
	DOWNLOADCOMMITTED_QUOTE_LABEL("quote.label"),
	/**
	 * Footer keys follow the pattern footer.<item>.button.text, with camelCase items such as
	 * "helpCenter" and "siteNotice".
	 */
	FOOTER_HELP_CENTER_BUTTON_TEXT("footer.helpCenter.button.text"),
	FOOTER_SITE_NOTICE_BUTTON_TEXT("footer.siteNotice.button.text"),
	FOOTER_PRIVACY_BUTTON_TEXT("footer.privacy.button.text"),
	FOOTER_TITLE_LINK("footer.title.link"),
	FOOTER_TITLE_TEXT("footer.title.text"),
	GENERAL_PREFIX("general"),
	INFO_BODY_LEARNMORE("info.body.learnMore"),
	INFO_FILETRANSFER_BODY("info.fileTransfer.body"),
	INFO_FILETRANSFER_LINK("info.fileTransfer.link"),
	INFO_FILETRANSFER_TITLE("info.fileTransfer.title"),
	INFO_DATAROOM_BODY("info.dataroom.body"),
	INFO_DATAROOM_LINK("info.dataroom.link"),
	INFO_DATAROOM_TITLE("info.dataroom.title"),
	INFO_DELIVERY_BODY("info.delivery.body"),
	INFO_DELIVERY_LINK("info.delivery.link"),
	INFO_DELIVERY_TITLE("info.delivery.title"),
	INFO_DELIVERY_EXPIRATION("info.delivery.expiration"),
	INFO_FTAPIPRODUCTS_BODY("info.ftapiproducts.body"),
	INFO_FTAPIPRODUCTS_LINK("info.ftapiproducts.link"),
	INFO_FTAPIPRODUCTS_TITLE("info.ftapiproducts.title"),
	MAIN_BODY("main.body"),
	MAIN_BODY_LOCKED("main.body.locked"),
	MAIN_BODY_LOCKED_NO_EXPIRY("main.body.locked.noexpiry"),
	MAIN_BODY_LOCKED_NO_RESET("main.body.locked.noreset"),
	MAIN_BODY_RECIPIENTS("main.body.recipients"),
	MAIN_BODY_REASSURANCE("main.body.reassurance"),
	MAIN_BODY_REASON("main.body.reason"),
	/**
	 * The detailsmap keys all share "main.body.detailsmap." and end in one segment, mostly
	 * camelCase such as "downloadDate" or "submitTicketUuid", while "date", "files", "recipient",
	 * "submitbox" and "filename" are all lower case.
	 */
	MAIN_BODY_DETAILSMAP_DATE("main.body.detailsmap.date"),
	MAIN_BODY_DETAILSMAP_DOWNLOAD_DATE("main.body.detailsmap.downloadDate"),
	MAIN_BODY_DETAILSMAP_DELIVERY_UUID("main.body.detailsmap.deliveryUuid"),
	MAIN_BODY_DETAILSMAP_FILES("main.body.detailsmap.files"),
	MAIN_BODY_DETAILSMAP_RECIPIENT("main.body.detailsmap.recipient"),
	MAIN_BODY_DETAILSMAP_SENT_BY("main.body.detailsmap.sentBy"),
	MAIN_BODY_DETAILSMAP_SUBMITBOX("main.body.detailsmap.submitbox"),
	MAIN_BODY_DETAILSMAP_SUBMITBOXNAME("main.body.detailsmap.submitboxName"),
	MAIN_BODY_DETAILSMAP_SUBMITTICKET_UUID("main.body.detailsmap.submitTicketUuid"),
	MAIN_BODY_DETAILSMAP_SHARE_UUID("main.body.detailsmap.shareUuid"),
	MAIN_BODY_DETAILSMAP_SECURITY_CONTENT("main.body.detailsmap.securityContent"),
	MAIN_BODY_DETAILSMAP_FILEID("main.body.detailsmap.fileId"),
	MAIN_BODY_DETAILSMAP_FILENAME("main.body.detailsmap.filename"),
	MAIN_BODY_DETAILSMAP_UPLOAD_TIME("main.body.detailsmap.uploadTime"),
	MAIN_BODY_DETAILSMAP_UPLOADED_BY("main.body.detailsmap.uploadedBy"),
	MAIN_BODY_ENCRYPTED("main.body.encrypted"),
	MAIN_BODY_LOGIN_TO_PREVENT("main.body.loginToPrevent"),
	MAIN_BUTTON("main.button"),
	MAIN_BUTTON_BEGINDOWNLOAD("main.button.beginDownload"),
	MAIN_BUTTON_LOCKED("main.button.locked"),
	MAIN_BUTTON_SECUFORM_RECIPIENTS("main.button.secuformRecipients"),
	MAIN_BUTTON_SHOWMESSAGE("main.button.showMessage"),
	MAIN_QUOTE_LABEL("main.quote.label"),
	/**
	 * "main.subject" and "main.title" are distinct from the bare SUBJECT value "subject" further
	 * down.
	 */
	MAIN_SUBJECT("main.subject"),
	MAIN_TITLE("main.title"),
	MAIN_TITLE_LOCKED("main.title.locked"),
	NEWDELIVERY("newdelivery"),
	NEWDELIVERYLEVEL3WITHOUTSECUPASS("newdeliverylevel3withoutsecupass"),
	NEWDELIVERYLEVEL3WITHOUTUSER("newdeliverylevel3withoutuser"),
	NEWDELIVERYLEVEL4WITHOUTSECUPASS("newdeliverylevel4withoutsecupass"),
	NEWDELIVERYLEVEL4WITHOUTUSER("newdeliverylevel4withoutuser"),
	NOWACCESSIBLEDELIVERY("nowaccessibledelivery"),
	SECUFORMNAME("secuformName"),
	SECUFORMSUBMITTERCONFIRMATION("secuformsubmitterconfirmation"),
	FOLDERACCESSRECEIVED("folderaccessreceived"),
	/**
	 * SUBJECT and SUBJECT_LOCKED carry no "main." segment, unlike MAIN_SUBJECT.
	 */
	SUBJECT("subject"),
	SUBJECT_LOCKED("subject.locked"),
	SUBMITCONFIRMATION("submitconfirmation"),
	SUBMITTICKETCREATED("submitticketcreated"),
	/**
	 * Value "notification.body" contains no "tfa" segment despite the constant name; TFA_PREFIX
	 * below holds "tfa" on its own.
	 */
	TFA_NOTIFICATION_BODY("notification.body"),
	TFA_PREFIX("tfa"),
	TFAVAA("tfavaa"),
	USERDATA("userdata"),
	SECUPASSACTIVATED("secupassactivated"),
	DATAROOMONBOARDING("dataroomonboarding"),
	E2EEDATAROOMONBOARDING("e2eedataroomonboarding"),
	E2EEDATAROOMFILEACCESSAPPROVALFORINVITER("e2eedataroomfileaccessapprovalforinviter"),
	EMAILUPDATE("emailupdate"),
	TRIALPERIODEXPIRED("trialperiodexpired"),
	BRUTEFORCEATTACKADMIN("bruteforceattackadmin"),
	/**
	 * The admin brute-force keys start with "admin." and mirror the user keys below, which start
	 * with "user."; only the user group adds button keys, "user.main.button.locked" and
	 * "user.main.button.unlock".
	 */
	BRUTEFORCE_ADMIN_SUBJECT_DISABLED("admin.subject.disabled"),
	BRUTEFORCE_ADMIN_SUBJECT_LOCKED("admin.subject.locked"),
	BRUTEFORCE_ADMIN_SUBJECT_NOTIFIED("admin.subject.notified"),
	BRUTEFORCE_ADMIN_MAIN_BODY_DISABLED("admin.main.body.disabled"),
	BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED("admin.main.body.locked"),
	BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED_NO_EXPIRY("admin.main.body.locked.noexpiry"),
	BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED_NO_RESET("admin.main.body.locked.noreset"),
	BRUTEFORCE_ADMIN_MAIN_BODY_NOTIFIED("admin.main.body.notified"),
	BRUTEFORCE_ADMIN_MAIN_TITLE_DISABLED("admin.main.title.disabled"),
	BRUTEFORCE_ADMIN_MAIN_TITLE_LOCKED("admin.main.title.locked"),
	BRUTEFORCE_ADMIN_MAIN_TITLE_NOTIFIED("admin.main.title.notified"),
	BRUTEFORCEATTACKUSER("bruteforceattackuser"),
	BRUTEFORCE_USER_SUBJECT_DISABLED("user.subject.disabled"),
	BRUTEFORCE_USER_SUBJECT_LOCKED("user.subject.locked"),
	BRUTEFORCE_USER_SUBJECT_NOTIFIED("user.subject.notified"),
	BRUTEFORCE_USER_MAIN_BODY_DISABLED("user.main.body.disabled"),
	BRUTEFORCE_USER_MAIN_BODY_LOCKED("user.main.body.locked"),
	BRUTEFORCE_USER_MAIN_BODY_LOCKED_NO_EXPIRY("user.main.body.locked.noexpiry"),
	BRUTEFORCE_USER_MAIN_BODY_LOCKED_NO_RESET("user.main.body.locked.noreset"),
	BRUTEFORCE_USER_MAIN_BUTTON_LOCKED("user.main.button.locked"),
	BRUTEFORCE_USER_MAIN_BUTTON_UNLOCK("user.main.button.unlock"),
	BRUTEFORCE_USER_MAIN_BODY_NOTIFIED("user.main.body.notified"),
	BRUTEFORCE_USER_MAIN_TITLE_DISABLED("user.main.title.disabled"),
	BRUTEFORCE_USER_MAIN_TITLE_LOCKED("user.main.title.locked"),
	BRUTEFORCE_USER_MAIN_TITLE_NOTIFIED("user.main.title.notified"),
	LOGINACCOUNTVERIFICATIONEMAIL("loginaccountverificationemail"),
	LOGINACCOUNTVERIFICATIONEMAILUSERDISABLEDADMIN("loginaccountverificationemailuserdisabledadmin"),
	LOGINACCOUNTVERIFICATIONEMAILUSERDISABLED("loginaccountverificationemailuserdisabled"),
	TRIALPERIODREMINDER("trialperiodreminder"),
	DELIVERYFAILURE("deliveryfailure"),
	RECIPIENTNOTNOTIFIED("recipientnotnotified"),
	SECUFORMCREATORRECIPIENTNOTNOTIFIED("secuformcreatorrecipientnotnotified"),
	REDISTRIBUTABLEE2E("redistributablee2e"),
	TRIALPERIODSTARTED("trialperiodstarted"),
	SERVERSETUPSUCCESS("serversetupsuccess"),
	MAXLICENSEDSECUROOMSUSERSEXCEEDED("maxlicensedsecuroomsusersexceeded"),
	MAXLICENSEDSECUROOMSUSERSEXCEEDEDBESTANDSKUNDEN("maxlicensedsecuroomsusersexceededbestandskunden"),
	REVIEWFAILED("reviewfailed"),
	FILEREVIEWFAILED("filereviewfailed"),
	DATAROOMACTIVITY("dataroomactivity"),
	/**
	 * Both values begin with "main." and carry no "dataroomactivity" segment.
	 */
	DATAROOMACTIVITY_MAIN_DATAROOM_ACTIVITIES("main.dataroom.activities"),
	DATAROOMACTIVITY_MAIN_FOLDER_ACTIVITIES("main.folder.activities"),
	SHAREINVITATION("shareinvitation"),
	NOPASSWORDRESETPOSSIBLEFORSSO("no.password.reset.possible.for.sso"),
	NOPASSWORDRESETPOSSIBLEFORROOTACCOUNT("no.password.reset.possible.for.root.account"),
	SAMLLICENSEINCONSISTENCY("samllicenseinconsistency"),
	SAMLRPCERTIFICATEEXPIRATION("samlrpcertificateexpiration"),
	ENTRASECRETEXPIRATION("entrasecretexpiration"),
	/**
	 * The semicolon after the last constant ends the list, so a new constant goes before it, with
	 * a comma after the one preceding it.
	 */
	DOMAINAPPROVED("domainapproved");

	/**
	 * Set once in the constructor and never changed, so each constant's value is fixed for the
	 * run.
	 */
	private final String value;

	/**
	 * Returns the stored key string unchanged, which differs from the constant name given by
	 * name().
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Enum constructors are implicitly private, so values exist only through the constants above.
	 */
	TemplateMessageKey(String value) {
		this.value = value;
	}
}
