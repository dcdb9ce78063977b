/*
 * Lets the logged-in user view and edit their own settings. Before each handler, the user is
 * loaded as the user model attribute, and the binder limits which request fields may be bound,
 * depending on directory origin, configuration and roles. The GET handler adds password rules,
 * quota and storage figures and feature flags. The POST handler validates the input, sends an
 * e-mail change through an activation ticket, saves with or without a new password, publishes PIP
 * changes, records audit snapshots from before and after the save when recording is on, and
 * redirects back.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.UserDTO;
import com.dravanix.e2ee.domain.secupass.application.SecuPassChangeLock;
import com.dravanix.model.IUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure.RetrievePipEnabledInformation;
import com.dravanix.server.service.FindUserByUuidService;
import com.dravanix.server.util.LanguageCodeExtractor;
import com.dravanix.server.util.QuotaUtil;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.service.IAccountService;
import com.dravanix.service.IDisclaimerService;
import com.dravanix.service.IQuotaService;
import com.dravanix.service.ISecurityService;
import com.dravanix.service.ITemplateService;
import com.dravanix.service.user.SaveUserService;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.infrastructure.PipEnabledChangePublisher;
import com.dravanix.webui.util.NotificationBarUtil;
import com.dravanix.webui.validation.UserManagementValidator;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("webui/mySettings.html")
@RequiredArgsConstructor
public class MySettingsController {

	private static final String MODEL_ATTRIBUTE_NAME = "user";

	private static final String EMAIL_MODIFIABLE = "modifiable";

	private static final String SUBMITBOX_DISABLE_CHANGE = "disableChange";
	
	private static final String SECUPASS_CHANGE_LOCKED = "secuPassChangeLocked";

	/**
	 * Bound only for users who are neither SAML nor LDAP users; see allowedFields.
	 */
	private static final List<String> DIRECTORY_OWNED_FIELDS = List.of(
			"firstName", "lastName", "company", "position", "phone",
			"currentPassword", "newPassword", "newPasswordRetyped");

	private final ISecurityService securityService;
	private final IAccountService accountService;
	private final FindLoggedInUserService findLoggedInUserService;
	private final IDisclaimerService disclaimerService;
	private final ITemplateService templateService;
	private final UserManagementValidator userManagementValidator;
	private final IQuotaService quotaService;
	private final MessageSource messageSource;
	private final IConfigManager configManager;
	private final FindUserByUuidService findUserByUuidService;
	private final SaveUserService saveUserService;
	private final LanguageCodeExtractor languageCodeExtractor;
	private final PipEnabledChangePublisher pipEnabledChangePublisher;
	private final RetrievePipEnabledInformation retrievePipEnabledInformation;
	private final AuditAccountChanged auditAccountChanged;
	private final SecuPassChangeLock secuPassChangeLock;

	private void addPasswordPolicyHintByPreferredLanguageToModel(ITemplateService templateService, HttpServletRequest httpServletRequest, ModelAndView modelAndView) {
		// The hint follows the language the request prefers, not the language stored for the user.
		String language = languageCodeExtractor.getPreferredIso6391LanguageCode(httpServletRequest);

		modelAndView.addObject("passwordPolicyHint", templateService.findPasswordPolicyHintByIso6391LanguageCode(language));
	}
	
	/**
	 * Runs before each handler. The returned user becomes the user attribute, and the login
	 * disclaimer in the user's language is added to the model along the way.
	 */
	@ModelAttribute(MODEL_ATTRIBUTE_NAME)
	protected IUser formBackingObject(ModelAndView modelAndView) {

		IUser user = findLoggedInUserService.findLoggedInUser();
		modelAndView.addObject("disclaimer", disclaimerService.findLoginDisclaimer(user.getLanguage()));
		return user;
	}

	@GetMapping
	public ModelAndView handleRequest(@ModelAttribute(MODEL_ATTRIBUTE_NAME) UserDTO user, ModelAndView modelAndView,
	                                  HttpServletRequest httpServletRequest, Locale locale) {
				
		modelAndView.addObject("passwordRegex", accountService.getPasswordRegex());
		modelAndView.addObject("pipEnabledForInstance", retrievePipEnabledInformation.isPipEnabledForInstance());
		addPasswordPolicyHintByPreferredLanguageToModel(templateService, httpServletRequest, modelAndView);

		Map<String, Object> optionsModel = new HashMap<>();
		// Quota figures need a uuid. Without one, the view gets an empty MODEL_USERID and no quota
		// entries.
		if (user.getUuid() != null && !user.getUuid().isEmpty()) {			
			QuotaUtil.addQuotaInfoToModel(optionsModel, quotaService, null, messageSource, locale, "MODEL_USERID", user.getUuid());

			long currentSpaceUsed = quotaService.getCurrentSpaceUsedInSecuRooms(user.getUuid());
			// Splits total usage into the SecuRoom part and the rest: 700 used overall with 200 in
			// SecuRooms gives 200 and 500, set against the assigned amount. Both long entries must
			// already have been put by addQuotaInfoToModel.
			QuotaUtil.addStorageSplitToModel(optionsModel, currentSpaceUsed, (Long) optionsModel.get("MODEL_USED_STORAGE_AS_LONG") - currentSpaceUsed, (Long) optionsModel.get("MODEL_ASSIGNED_STORAGE_AS_LONG"));
		} else {
			optionsModel.put("MODEL_USERID", "");
		}
		
		optionsModel.put(EMAIL_MODIFIABLE, configManager.findValueBoolean("dravanix.email.modifiable"));
		// Inverted, so the view receives true when changing the submit box is not allowed.
		optionsModel.put(SUBMITBOX_DISABLE_CHANGE, !isConfigEnabled("dravanix.submitbox.allowchange.enabled"));
		optionsModel.put(SECUPASS_CHANGE_LOCKED, isSecuPassChangeLockedForLoggedInUser());
		
		modelAndView.addObject("items", optionsModel);
		
		return modelAndView;
	}

	/**
	 * Whether changing the SecuPass is currently locked for the logged-in user.
	 */
	private boolean isSecuPassChangeLockedForLoggedInUser() {
		return secuPassChangeLock.isLockedForUserWithUuid(findLoggedInUserService.findLoggedInUser().getUuid());
	}

	@InitBinder(MODEL_ATTRIBUTE_NAME)
	public void initBinder(WebDataBinder binder) {

		binder.setValidator(userManagementValidator);
		// The allowed list is computed from the binder's target object, so it depends on that
		// user's SAML and LDAP status and roles, not on the submitted values.
		binder.setAllowedFields(allowedFields((UserDTO) binder.getTarget()).toArray(String[]::new));
	}

	/**
	 * Which fields this user may change: SAML and LDAP users may not change the fields their
	 * directory owns; the e-mail, PIP and submit box fields additionally depend on configuration.
	 */
	private List<String> allowedFields(UserDTO user) {
		// Language and signature are always bindable.
		List<String> allowedFields = new ArrayList<>(List.of("language", "signature"));
		if (!user.isSamlUser() && !user.isLdapUser()) {
			allowedFields.addAll(DIRECTORY_OWNED_FIELDS);
			if (isConfigEnabled("dravanix.email.modifiable")) {
				allowedFields.add("email");
			}
		}
		if (retrievePipEnabledInformation.isPipEnabledForInstance()) {
			allowedFields.add("pipEnabled");
		}
		// The submit box name is bindable only when submit boxes are not disabled globally and
		// changes to them are allowed. Enabling or disabling the submit box also needs
		// ROLE_SUBMITBOX_OWNER.
		if (!isConfigEnabled("dravanix.submitBox.disable.global")
				&& isConfigEnabled("dravanix.submitbox.allowchange.enabled")) {
			allowedFields.add("defaultSubmitBox.name");
			if (user.isMemberOfRole("ROLE_SUBMITBOX_OWNER")) {
				allowedFields.add("defaultSubmitBox.enabled");
			}
		}

		return allowedFields;
	}

	private boolean isConfigEnabled(String propertyName) {
		// Both a null value and FALSE count as disabled.
		return Boolean.TRUE.equals(configManager.findValueBoolean(propertyName));
	}

	@PostMapping
	public ModelAndView onSubmit(@Validated @ModelAttribute(MODEL_ATTRIBUTE_NAME) UserDTO userDTO, BindingResult bindingResult,
	                             ModelAndView modelAndView, HttpServletRequest httpServletRequest) {

		// On errors, nothing is saved. The form is shown again with the errors, the PIP flag and
		// only the SecuPass lock entry in items.
		if (bindingResult.hasErrors()) {
			if (!bindingResult.getAllErrors().isEmpty()) {
				NotificationBarUtil.setMessage(httpServletRequest.getSession(false), 1, 3,
						"hint.changes.not.saved", true);
			}

			modelAndView.addObject("errors", bindingResult);
			modelAndView.addObject("pipEnabledForInstance", retrievePipEnabledInformation.isPipEnabledForInstance());
			modelAndView.addObject("items", Map.of(SECUPASS_CHANGE_LOCKED, isSecuPassChangeLockedForLoggedInUser()));
			return modelAndView;
		}

		// Snapshot the stored state before saving so the audit event carries the previous values:
		// the bound UserDTO already holds the new ones.
		IUser currentUser = findUserByUuidService.findUserByUuid(userDTO.getUuid());
		// Null when audit recording is off, which also skips the after-snapshot below.
		AuditAccountChanged.Snapshot snapshot = auditAccountChanged.isRecordingEnabled() ? AuditAccountChanged.Snapshot.of(currentUser) : null;

		String currentEmail = currentUser.getAddress();
		String newEmail = userDTO.getAddress();
		boolean wasPipEnabled = currentUser.isPipEnabled();
		// A changed address is not saved directly. A ticket goes to the new address and the DTO is
		// reset to the current one, so the save below keeps the old e-mail until the change is
		// activated.
		if (!currentEmail.equals(newEmail)) {
			securityService.createAndSendEmailUpdateTicket(userDTO, newEmail);
			userDTO.setAddress(currentEmail);
			NotificationBarUtil.setMessage(httpServletRequest.getSession(false), 1, 1,
					"hint.email.needs.activation", true);

			auditAccountChanged.emailChangeRequested(snapshot, newEmail);
		}

		String newPassword = userDTO.getNewPassword();
		// A null or empty new password means a plain save. Otherwise the password path saves the
		// user as well.
		if (!StringUtils.isEmpty(newPassword)) {
			securityService.saveUserWithNewPassword(userDTO, newPassword);
		} else {
			saveUserService.saveUser(userDTO);
		}
		// Compares the flag read before saving with the submitted value.
		pipEnabledChangePublisher.publishIfChanged(currentUser, wasPipEnabled, userDTO.isPipEnabled(), httpServletRequest);

		if (snapshot != null) {
			// Reloads the user after saving, so the after-snapshot shows what was actually stored,
			// including the e-mail that was kept.
			AuditAccountChanged.Snapshot afterSnapshot = AuditAccountChanged.Snapshot.of(findUserByUuidService.findUserByUuid(userDTO.getUuid()));
			auditAccountChanged.accountChanged(snapshot, afterSnapshot, !StringUtils.isEmpty(newPassword));
		}

		accountService.refreshAuthoritiesForLoggedInUser();
		
		// Redirects after the POST, passing the saved flag and the chosen language as query
		// parameters.
		return new ModelAndView("redirect:/webui/mySettings.html?saved=true&lang=" + userDTO.getLanguage());
	}

}
