/*
 * Central set of configuration group keys, held as string constants that share the config.group.
 * prefix.
 */
package com.dravanix.config;

/**
 * Interface fields are implicitly public static final, and these string literals are compile-time
 * constants that get inlined into the classes that use them, so changing a value requires
 * recompiling those classes too.
 */
public interface GroupKey {
  String CONFIG_GROUP_SYSTEM = "config.group.system";
  /**
   * Java string equality is case-sensitive, so the camelCase segments here and in signUp,
   * userAdmin, webUI and featureToggle must match exactly wherever the keys are written out by
   * hand.
   */
  String CONFIG_GROUP_BASESETTINGS = "config.group.baseSettings";
  String CONFIG_GROUP_API = "config.group.api";
  String CONFIG_GROUP_WILDCARD_BLACKLIST = "config.group.wildcard.blacklist";
  String CONFIG_GROUP_RECIPIENT_BLACKLIST = "config.group.recipient.blacklist";
  String CONFIG_GROUP_RECIPIENT_WHITELIST = "config.group.recipient.whitelist";
  String CONFIG_GROUP_ALLOW_ACCESS = "config.group.allow.access";
  String CONFIG_GROUP_WEB_UPLOAD_MAX = "config.group.web.upload.max";
  String CONFIG_GROUP_UPLOAD_SEGMENTSIZE_MAX = "config.group.upload.segmentSize.max";
  String CONFIG_GROUP_POLICY = "config.group.policy";
  String CONFIG_GROUP_AV = "config.group.av";
  /**
   * This key is config.group.av with a suffix added, so any prefix match on config.group.av also
   * matches it.
   */
  String CONFIG_GROUP_AV_PREMIUM = "config.group.av.premium";
  String CONFIG_GROUP_ENTERPRISE_UI = "config.group.enterprise.ui";
  String CONFIG_GROUP_CUSTOM_DOMAIN = "config.group.custom.domain";
  String CONFIG_GROUP_INTEGRATIONS = "config.group.integrations";
  String CONFIG_GROUP_SIGNUP = "config.group.signUp";
  String CONFIG_GROUP_DISCLAIMER = "config.group.disclaimer";
  String CONFIG_GROUP_SECUMAILS = "config.group.secumails";
  String CONFIG_GROUP_SUBMITBOX = "config.group.submitbox";
  String CONFIG_GROUP_OBLIGATION_TFA_SMS = "config.group.obligation.tfa.sms";
  String CONFIG_GROUP_OBLIGATION_TFA_APP = "config.group.obligation.tfa.app";
  String CONFIG_GROUP_OBLIGATION_TFA_REGISTRATION = "config.group.obligation.tfa.registration";
  String CONFIG_GROUP_ACCOUNT_VERIFICATION_EMAIL_ON_LOGIN = "config.group.account.verification.email.on.login";
  String CONFIG_GROUP_ACCOUNT_VERIFICATION_INITIAL_PASSWORD = "config.group.account.verification.initial.password";
  String CONFIG_GROUP_NOTIFICATIONS = "config.group.notifications";
  String CONFIG_GROUP_SSO = "config.group.sso";
  String CONFIG_GROUP_AUTHENTICATION = "config.group.authentication";
  String CONFIG_GROUP_SAML = "config.group.saml";
  String CONFIG_GROUP_LDAP = "config.group.ldap";
  String CONFIG_GROUP_STORAGE = "config.group.storage";
  /**
   * Another key that extends a shorter one (config.group.storage); the same applies to
   * submitbox.allowchange, scripting.server and secupass.change.
   */
  String CONFIG_GROUP_STORAGE_QUOTA = "config.group.storage.quota";
  String CONFIG_GROUP_ACCOUNT_CLEANUP = "config.group.account.cleanup";
  String CONFIG_GROUP_DELIVERY_CLEANUP = "config.group.delivery.cleanup";
  String CONFIG_GROUP_AUTOCOMPLETE = "config.group.autocomplete";
  String CONFIG_GROUP_ASSIGNMENT = "config.group.assignment";
  /**
   * This key extends config.group.submitbox, so a prefix match on submitbox also matches it.
   */
  String CONFIG_GROUP_SUBMITBOX_ALLOWCHANGE = "config.group.submitbox.allowchange";
  String CONFIG_GROUP_USERADMIN = "config.group.userAdmin";
  String CONFIG_GROUP_EMAIL_MODIFIABLE = "config.group.email.modifiable";
  String CONFIG_GROUP_DELIVERY_SHARE_DELETABLE = "config.group.delivery.share.deletable";
  /**
   * This key extends config.group.secupass below, so code that matches keys by prefix would treat
   * both as one group.
   */
  String CONFIG_GROUP_SECUPASS_CHANGE = "config.group.secupass.change";
  String CONFIG_GROUP_WEBUI = "config.group.webUI";
  String CONFIG_GROUP_LAYOUT = "config.group.layout";
  String CONFIG_GROUP_EMAIL_LAYOUT = "config.group.email.layout";
  String CONFIG_GROUP_SCRIPTING = "config.group.scripting";
  String CONFIG_GROUP_FOOTER = "config.group.footer";
  String CONFIG_GROUP_SECUFLOWS = "config.group.secuflows";
  String CONFIG_GROUP_DEBUG = "config.group.debug";
  String CONFIG_GROUP_DATAROOMS = "config.group.datarooms";
  String CONFIG_GROUP_MAINTENANCE = "config.group.maintenance";
  String CONFIG_GROUP_SECUFORMS = "config.group.secuforms";
  String CONFIG_GROUP_SECUROOMS = "config.group.securooms";
  String CONFIG_GROUP_SERVEREVENTLOG = "config.group.servereventlog";
  String CONFIG_GROUP_PRODUCTIMPROVEMENTPROGRAM = "config.group.productImprovementProgram";
  String CONFIG_GROUP_LOG = "config.group.log";
  String CONFIG_GROUP_DATABASE = "config.group.database";
  String CONFIG_GROUP_TFA = "config.group.tfa";
  String CONFIG_GROUP_DAR = "config.group.dar";
  String CONFIG_GROUP_TEMPLATING = "config.group.templating";
  /**
   * This key extends config.group.scripting, so any prefix match on the scripting key also covers
   * the server-side group.
   */
  String CONFIG_GROUP_SCRIPTING_SERVER = "config.group.scripting.server";
  String CONFIG_GROUP_AUDIT_LOGGING = "config.group.audit.logging";
  String CONFIG_GROUP_REMOTING = "config.group.remoting";
  String CONFIG_GROUP_REPORTING = "config.group.reporting";
  String CONFIG_GROUP_SECUPASS = "config.group.secupass";
  String CONFIG_GROUP_SECURE_MAIL = "config.group.secure.mail";
  String CONFIG_GROUP_AWS = "config.group.aws";
  String CONFIG_GROUP_MULTIPART_UPLOAD = "config.group.multipart.upload";
  String CONFIG_GROUP_FEATURETOGGLE = "config.group.featureToggle";
  String CONFIG_GROUP_ASYNC_REQUESTS = "config.group.async.requests";
  String CONFIG_GROUP_RATELIMIT_API = "config.group.ratelimit.api";
  String CONFIG_GROUP_TRUSTNETWORKS = "config.group.trustnetworks";
  String CONFIG_GROUP_SCIM = "config.group.scim";
}
