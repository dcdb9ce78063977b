/*
 * Shows and processes the self-registration form for both regular and anonymous sign-up. Before
 * every request formBackingObject supplies a new form bean wrapping a freshly initialized user.
 * initBinder limits binding to a fixed set of user fields plus those the validator allows, and
 * attaches the validator. GET checks the configuration flags and either renders the form with the
 * password regex and a localized password policy hint, or redirects to a sign-up-disabled message.
 * POST re-renders the form on validation errors, fills in a missing language, and registers the
 * user through ISecurityService as anonymous or regular.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.value.SelfRegistrationIdentity;
import com.dravanix.server.service.InitializeUserObjectService;
import com.dravanix.server.util.LanguageCodeExtractor;
import com.dravanix.service.IAccountService;
import com.dravanix.service.ISecurityService;
import com.dravanix.service.ITemplateService;
import com.dravanix.webui.form.SelfSignupFormBean;
import com.dravanix.webui.i18n.II18nLanguageResolver;
import com.dravanix.webui.util.RedirectUtil;
import com.dravanix.webui.validation.signup.SelfSignUpValidator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller is responsible for showing and submitting the signup form.
 */
@Log4j2
@Controller
@RequestMapping("webui/signUp.html")
@RequiredArgsConstructor
public class SignUpController {
	private static final String COMMAND_NAME = "user";

	private final ISecurityService securityService;
	private final ITemplateService templateService;
	private final SelfSignUpValidator selfSignUpValidator;
	private final IAccountService accountService;
	private final InitializeUserObjectService initializeUserObjectService;
	private final LanguageCodeExtractor languageCodeExtractor;
	private final LoadConfigService loadConfigService;
	private final II18nLanguageResolver i18nLanguageResolver;

	protected boolean isSignUpActivated() {
		return loadConfigService.loadValueBooleanPrimitive("dravanix.signUp.enabled");
	}

	protected boolean isSignUpAnonymousActivated() {
		return loadConfigService.loadValueBooleanPrimitive("dravanix.anonymousSignUp.enabled");
	}

	/**
	 * The hint is chosen by the ISO 639-1 code taken from the request's preferred language and
	 * exposed to the view as passwordPolicyHint.
	 */
	private void addPasswordPolicyHintByPreferredLanguageToModel(
			final ITemplateService templateService,
			final HttpServletRequest request,
			final ModelAndView mv
	) {
		final String languageCode = languageCodeExtractor.getPreferredIso6391LanguageCode(request);

		final String passwordPolicyHint = templateService.findPasswordPolicyHintByIso6391LanguageCode(languageCode);
		log.debug("Added password policy hint {} for request language {}", passwordPolicyHint, languageCode);
		mv.addObject("passwordPolicyHint", passwordPolicyHint);
	}

	/**
	 * dummy command object
	 */
	@ModelAttribute(COMMAND_NAME)
	public SelfSignupFormBean formBackingObject(final Model model) {
		final SelfSignupFormBean form = new SelfSignupFormBean();
		form.setUser(initializeUserObjectService.initializeUserObject(null, null));
		model.addAttribute("randomMail", UUID.randomUUID().toString().substring(0, 6) + "@anonymous.com");
		return form;
	}

	@GetMapping
	public ModelAndView handleRequest(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final ModelAndView modelAndView,
			@RequestParam(required = false, defaultValue = "false") final String anonymous
	) {
		// && binds tighter than ||, so this is (anonymous and anonymous enabled) or regular
		// enabled. With regular sign-up on, the form shows even for anonymous=true while anonymous
		// sign-up is off; with it off, only an enabled anonymous request passes.
		if(Boolean.parseBoolean(anonymous) && isSignUpAnonymousActivated() || isSignUpActivated()) {

			modelAndView.addObject("passwordRegex", accountService.getPasswordRegex());
			addPasswordPolicyHintByPreferredLanguageToModel(templateService, request, modelAndView);
			modelAndView.addObject("isSignUpPage", true);

			return modelAndView;
		}

		// Redirect to information page because signup is disabled.
		RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.SIGNUP_DISABLED, "/login");

		return null;
	}

	@InitBinder(COMMAND_NAME)
	public void initBinder(final WebDataBinder webDataBinder) {
		// Only the listed property paths are bound from request parameters, and any other
		// submitted parameter is ignored.
		webDataBinder.setAllowedFields(allowedFields().toArray(new String[0]));

		webDataBinder.setValidator(selfSignUpValidator);
	}

	private List<String> allowedFields() {
		// The fixed names go into a mutable ArrayList because List.of is immutable and the
		// validator's extra fields are appended below.
		final List<String> allowedAdditionalFields = new ArrayList<>(List.of(
				"email",
				"username",
				"newPassword",
				"newPasswordRetyped",
				"language"
		));

		// Blank names from the validator are dropped, so they never enter the allowed list.
		selfSignUpValidator.getAllowedAdditionalFields().stream()
				.filter(StringUtils::isNotBlank)
				.forEach(allowedAdditionalFields::add);

		// Each name is passed through SelfSignupFormBean.userField, while kaptcha is added
		// afterwards without mapping, matching the form bean's own kaptcha property.
		final List<String> fieldsAsStrings = new ArrayList<>(allowedAdditionalFields.stream()
				.map(SelfSignupFormBean::userField)
				.toList());
		fieldsAsStrings.add("kaptcha");
		return fieldsAsStrings;
	}

	@PostMapping
	public ModelAndView onSubmit(
			@Validated @ModelAttribute(COMMAND_NAME) final SelfSignupFormBean wrapper,
			final BindingResult errors,
			final ModelAndView modelAndView,
			final HttpServletRequest request,
			final HttpServletResponse response,
			@RequestParam(required = false, defaultValue = "false") final String anonymous
	) {
		final SelfRegistrationIdentity registrant = new SelfRegistrationIdentity(wrapper.getUser().getUuid());
		// On validation errors the form is shown again with the errors, the kaptcha value is
		// cleared so it must be entered anew, and nothing is registered.
		if (errors.hasErrors()) {
			modelAndView.addObject("isSignUpPage", true);
			modelAndView.addObject("errors", errors);
			wrapper.setKaptcha(null);
			return modelAndView;
		}

		// With no submitted language, the request locale's language is used if supported,
		// otherwise the configured email template language; a French locale with French
		// unsupported falls back to that setting.
		if (wrapper.getUser().getLanguage() == null) {
			String language = request.getLocale().getLanguage();
			if (!i18nLanguageResolver.isLanguageSupported(language)) {
				language = loadConfigService.loadValueString("dravanix.notification.template.email.language");
			}
			wrapper.getUser().setLanguage(language);
		}

		// The password is read from the bound user and passed separately to registerNewUser in
		// both branches.
		final String password = wrapper.getUser().getNewPassword();

		// Unlike the GET check, the anonymous path is tried first; if neither flag is on, nothing
		// is registered and null is returned without a redirect.
		if (Boolean.parseBoolean(anonymous) && isSignUpAnonymousActivated()) {
			// The boolean argument is the only difference between the two calls: true on the
			// anonymous path and false on the regular one.
			securityService.registerNewUser(wrapper.getUser(), password, true);

			log.info("Registered new anonymous user [{}]", wrapper.getUser().getUuid());
			RedirectUtil.redirectToMessagePage(
				request, response, MessageController.Message.ANONYMOUS_SIGNUP_SUCCESSFUL, "/secumails/inbox"
			);
		} else if (isSignUpActivated()) {
			securityService.registerNewUser(wrapper.getUser(), password, false);

			RedirectUtil.redirectToMessagePage(request, response, MessageController.Message.SIGNUP_SUCCESSFUL, "/secumails/inbox");
		}

		return null;
	}
}
