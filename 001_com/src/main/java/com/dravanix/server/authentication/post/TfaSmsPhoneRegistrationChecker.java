/*
 * Runs after a successful credential check and, when the release flag and the user's configuration
 * allow it, stores a phone number for SMS two-factor login for a user who has none yet.
 * checkAuthentication is a chain of early returns: any of these leaves the login untouched: flag
 * off, no matching user, two-factor login not required, self-service phone not allowed, or a phone
 * already stored. Otherwise the number comes from the web authentication details or, failing that,
 * from the current servlet request. It is parsed with libphonenumber using Germany as the default
 * region and saved in E.164 form. A missing or unparsable number aborts with
 * TfaSmsPhoneRegistrationException.
 */
package com.dravanix.server.authentication.post;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.post.TfaSmsPhoneRegistrationException;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.model.User;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Log4j2
@Component("tfaSmsPhoneRegistrationChecker")
@Order(5)
public class TfaSmsPhoneRegistrationChecker implements PostAuthenticationChecker {

    private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;
    private final LoadConfigService loadConfigService;
    private final ISecurityManager securityManager;
    private final boolean tfaVSmsSelfServiceEnabled;

    public TfaSmsPhoneRegistrationChecker(
            FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername,
            LoadConfigService loadConfigService,
            ISecurityManager securityManager,
            @Value("${dravanix.releaseFlags.administration.tfaVsms.enabled}") boolean tfaVSmsSelfServiceEnabled) {
        this.findDravanixUserInDatabaseByEmailOrUsername = findDravanixUserInDatabaseByEmailOrUsername;
        this.loadConfigService = loadConfigService;
        this.securityManager = securityManager;
        this.tfaVSmsSelfServiceEnabled = tfaVSmsSelfServiceEnabled;
    }

    @Override
    public boolean isInteractive() {
        // Always true, because the check may need a phone number that the user supplies during
        // login.
        return true;
    }

    @Override
    public void checkAuthentication(Authentication authentication) {
        // With the release flag off the checker does nothing, whatever the per-user configuration
        // says.
        if (!tfaVSmsSelfServiceEnabled) {
            return;
        }

        String principal = authentication.getName();
        // The same principal string is passed as both the email and the username argument, so
        // either form of login name can match.
        User user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(principal, principal);
        if (user == null) {
            return;
        }

        if (!isTfaSmsEnabled(user)) {
            return;
        }

        if (!isSelfServicePhoneEnabled(user)) {
            return;
        }

        // Any non-empty stored value ends the check, even one made only of whitespace; only a null
        // or empty phone leads to registration.
        if (StringUtils.isNotEmpty(user.getPhone())) {
            return;
        }

        String phone = extractPhone(authentication);
        if (StringUtils.isBlank(phone)) {
            // The no-argument exception marks a phone that was not supplied, as distinct from the
            // INVALID variant used for a bad number.
            throw new TfaSmsPhoneRegistrationException();
        }

        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Input without a leading plus is read as a German national number, for example 030
            // 123456 is taken as +49 30 123456.
            Phonenumber.PhoneNumber parsedPhoneNumber = phoneNumberUtil.parse(phone, "DE");
            if (!phoneNumberUtil.isValidNumber(parsedPhoneNumber)) {
                throw new TfaSmsPhoneRegistrationException("INVALID");
            }
            // The stored form is the plus sign, the country code and the digits with no spacing,
            // for example +4930123456.
            String e164 = phoneNumberUtil.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            securityManager.savePhoneForUser(user, e164);
            log.info("Phone number saved for user '{}' via self-service during TFA login.", user.getUuid());
        } catch (NumberParseException ex) {
            throw new TfaSmsPhoneRegistrationException("INVALID");
        }
    }

    private String extractPhone(Authentication authentication) {
        // Details from the login form take precedence; the raw request parameter is the fallback
        // when the details are of another type or hold a blank value.
        if (authentication.getDetails() instanceof CustomWebAuthenticationDetails details) {
            String userGivenTfaSmsPhone = details.getUserGivenTfaSmsPhone();
            if (StringUtils.isNotBlank(userGivenTfaSmsPhone)) {
                return userGivenTfaSmsPhone;
            }
        }
        // Outside a servlet request this returns null, which the caller turns into the no-phone
        // exception.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes servletRequestAttributes) {
            return servletRequestAttributes.getRequest().getParameter("j_tfa_sms_phone");
        }
        return null;
    }

    private boolean isTfaSmsEnabled(User user) {
        // The value is resolved for this user, so the obligation can differ between users.
        return loadConfigService.loadValueBooleanPrimitive("dravanix.obligation.tfa.login", user);
    }

    private boolean isSelfServicePhoneEnabled(User user) {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.obligation.tfa.sms.selfservice.phone", user);
    }
}
