/*
 * Exposes the sign-up endpoints under /api/2/signup for users reached through a delivery or a
 * dataroom invite. The send endpoints generate a code and send it through the two-factor
 * authenticator. They then store the code's hashed form and the owner's UUID in the HTTP session.
 * The sign-up endpoints read both attributes back to verify the submitted code before storing the
 * password hash. A user with a two-factor obligation must therefore call a send endpoint first,
 * within the same session. Each successful sign-up then writes an audit entry, sends an
 * account-created notification and fires a signed-up event tagged with its source.
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.wrapper.SendDarCodeViaDataroomRESTWrapper;
import com.dravanix.dto.rest.wrapper.SendDarCodeViaDeliveryRESTWrapper;
import com.dravanix.dto.rest.wrapper.SignUpViaDataroomInviteRESTWrapper;
import com.dravanix.dto.rest.wrapper.SignUpViaDeliveryRESTWrapper;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCreatedService;
import com.dravanix.server.manager.notification.exception.TfaRuntimeException;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.model.User;
import com.dravanix.server.twofactorauthentication.TwoFactorAuthenticator;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.SecuTransferUserSignedUp;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;
import com.dravanix.user.domain.user.model.SignUpSource;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Log4j2
@RestController(value = "signUpApiService")
@RequestMapping("/api/2/signup")
@RequiredArgsConstructor
public class SignUpApiService {

  /**
   * Session keys written by sendDarCode and read by the sign-up check; the two attributes are
   * always set together and removed together.
   */
  public static final String DAR_CODE_SESSION_ATTRIBUTE = "darCode";
  public static final String DAR_CODE_OWNER_UUID_SESSION_ATTRIBUTE = "darCodeOwnerUuid";
  /**
   * Value of the api-error response header when sending the code fails.
   */
  public static final String SIGNUP_DAR_ERROR = "signup.dar";
  public static final String API_ERROR = "api-error";

  private final TwoFactorAuthenticator twoFactorAuthenticator;
  private final FindUserByEmail findUserByEmail;
  private final ISecurityManager securityManager;
  private final SecutransferUsers secutransferUsers;
  private final PasswordEncoder passwordEncoder;
  private final CompleteDeliverySignUp completeDeliverySignUp;
  private final SignUpPendingAccount signUpPendingAccount;
  private final AuditAccountChanged auditAccountChanged;
  private NotifyAboutAccountCreatedService notifyAboutAccountCreatedService;

  @PostMapping("/delivery/dar/send")
  @PreAuthorize(
      "@authz.checkParam(#sendDarCodeWrapper, 'signUpRequiredPermissionChecker') AND "
          + "@authz.checkParam(#sendDarCodeWrapper, 'isDarRequiredForUserPermissionChecker') AND "
          + "@authz.checkParam(#sendDarCodeWrapper, 'recipientAndDeliveryMatchPermissionChecker')")
  public void sendDarCodeViaDeliveryInvite(
      @RequestBody SendDarCodeViaDeliveryRESTWrapper sendDarCodeWrapper,
      HttpSession session,
      HttpServletResponse response) {
    // The @PreAuthorize checks run before this body, so the address has already passed all three
    // checkers.
    sendDarCode(session, response, sendDarCodeWrapper.getCommand().getAddress());
  }

  @PostMapping("/dataroom/dar/send")
  @PreAuthorize(
      "@authz.checkParam(#sendDarCodeWrapper, 'signUpRequiredPermissionChecker') AND "
          + "@authz.checkParam(#sendDarCodeWrapper, 'isDarRequiredForUserPermissionChecker') AND @authz"
          + ".checkParam(#sendDarCodeWrapper, 'isValidSignUpFromDataroomInvitePermissionChecker')")
  public void sendDarCodeViaDataroomInvite(
      @RequestBody SendDarCodeViaDataroomRESTWrapper sendDarCodeWrapper,
      HttpSession session,
      HttpServletResponse response) {
    sendDarCode(session, response, sendDarCodeWrapper.getCommand().getAddress());
  }

  @Autowired
  public void setNotifyAboutAccountCreatedService(
      NotifyAboutAccountCreatedService notifyAboutAccountCreatedService) {
    this.notifyAboutAccountCreatedService = notifyAboutAccountCreatedService;
  }

  @PostMapping("/delivery")
  @PreAuthorize(
      "@authz.checkParam(#signUpViaDeliveryRESTWrapper, 'signUpRequiredPermissionChecker')"
          + " AND @authz.checkParam(#signUpViaDeliveryRESTWrapper, 'recipientAndDeliveryMatchPermissionChecker')"
          + " AND @authz.checkParam(#signUpViaDeliveryRESTWrapper,"
          + " 'deliverySignUpProofPermissionChecker')")
  public void signUpViaDeliveryDownload(
      @RequestBody SignUpViaDeliveryRESTWrapper signUpViaDeliveryRESTWrapper, HttpSession httpSession) {

    var signUpViaDeliveryREST = signUpViaDeliveryRESTWrapper.getCommand();
    var user = findUserByEmail.findUserByEmail(signUpViaDeliveryREST.getAddress());

    // The policy check throws before any code comparison or fail-list update, so a weak password
    // never counts as a failed code attempt.
    if (!securityManager.isPasswordValid(signUpViaDeliveryREST.getPassword())) {
      throw new IllegalArgumentException("Password did not match the password policy");
    }

    // True only when the user has a two-factor obligation and the session code matched; false when
    // no obligation applies; otherwise it throws.
    var tfaAvailableToUserWithDelivery =
        validateTfaObligationForUserDuringSignup(httpSession,
            user,
            signUpViaDeliveryREST.getDarCode());

    var passwordHash = passwordEncoder.encode(signUpViaDeliveryREST.getPassword());
    // The source returned here is passed on to the signed-up event, whereas the dataroom path uses
    // a fixed source.
    var signUpSource =
        completeDeliverySignUp.complete(
            user, signUpViaDeliveryREST, passwordHash, tfaAvailableToUserWithDelivery);

    auditAccountChanged.signedUp(user);

    // The stored code is dropped only after it was verified, so it cannot be replayed for a second
    // sign-up in this session.
    if (tfaAvailableToUserWithDelivery) {
      clearDarCode(httpSession);
    }

    notifyAboutAccountCreatedService.notifyAboutAccountCreated(user);
    triggerSecutransferUserSignedUpEvent(user, signUpSource);
  }

  @PostMapping("/dataroom")
  @PreAuthorize(
      "@authz.checkParam(#signUpRESTWrapper, 'signUpRequiredPermissionChecker') AND "
          + "@authz.checkParam(#signUpRESTWrapper, 'isValidSignUpFromDataroomInvitePermissionChecker')")
  public void signUpViaDataroomInvite(
      @RequestBody SignUpViaDataroomInviteRESTWrapper signUpRESTWrapper,
      HttpSession httpSession) {

    var signUpViaDataroomInviteREST = signUpRESTWrapper.getCommand();
    var user = findUserByEmail.findUserByEmail(signUpViaDataroomInviteREST.getAddress());

    if (!securityManager.isPasswordValid(signUpViaDataroomInviteREST.getPassword())) {
      throw new IllegalArgumentException("Password did not match the password policy");
    }

    var tfaAvailableToDataroomSender =
        validateTfaObligationForUserDuringSignup(httpSession,
            user,
            signUpViaDataroomInviteREST.getDarCode());

    var passwordHash = passwordEncoder.encode(signUpViaDataroomInviteREST.getPassword());
    // This call throws if the pending account was already claimed, so a repeated request fails
    // before auditing, notification or the event.
    signUpPendingAccount.signUp(
        user,
        signUpViaDataroomInviteREST.getLanguage(),
        passwordHash,
        tfaAvailableToDataroomSender);

    auditAccountChanged.signedUp(user);

    if (tfaAvailableToDataroomSender) {
      clearDarCode(httpSession);
    }

    notifyAboutAccountCreatedService.notifyAboutAccountCreated(user);
    triggerSecutransferUserSignedUpEvent(user, SignUpSource.DATAROOM_INVITE_SIGNUP);
  }

  /**
   * Checks run in a fixed order. No obligation returns at once. A missing session code, or one
   * owned by someone else, throws. A wrong code then records a failure. Example: a code is sent
   * for user A, then user B signs up in the same session. The owner UUID differs, so both
   * attributes are cleared, and B must request a new code.
   */
  private boolean validateTfaObligationForUserDuringSignup(HttpSession httpSession, User user,
      String signupDarCode) {
    if (!securityManager.checkTfaObligationForUser(user)) {
      return false;
    }

    var expectedCode =
        (TwoFactorAuthenticator.TfaCode) httpSession.getAttribute(DAR_CODE_SESSION_ATTRIBUTE);

    if (expectedCode == null) {
      throw new IllegalArgumentException("Expected Code couldn't be retrieved");
    }

    if (!isDarCodeIssuedForUser(httpSession, user)) {
      clearDarCode(httpSession);
      throw new IllegalArgumentException("DAR Code was not issued for this user");
    }

    twoFactorAuthenticator.checkTfaAttempts(user);

    // A wrong code leaves the session code in place so the user can retry; updateAuthFailList
    // records the failure against this user.
    if (!twoFactorAuthenticator.isValidSecondFactor(expectedCode, signupDarCode)) {
      twoFactorAuthenticator.updateAuthFailList(user);
      throw new IllegalArgumentException("DAR Code was not valid");
    }

    return true;
  }

  private boolean isDarCodeIssuedForUser(HttpSession session, User user) {
    // The pattern match also yields false when the attribute is absent or not a String, such as in
    // a session that never sent a code.
    return session.getAttribute(DAR_CODE_OWNER_UUID_SESSION_ATTRIBUTE) instanceof String ownerUuid
        && ownerUuid.equals(user.getUuid());
  }

  private void clearDarCode(HttpSession session) {
    session.removeAttribute(DAR_CODE_SESSION_ATTRIBUTE);
    session.removeAttribute(DAR_CODE_OWNER_UUID_SESSION_ATTRIBUTE);
  }

  /**
   * Both conversions can throw. UUID.fromString fails on a malformed UUID string. An email that
   * does not parse raises IllegalArgumentException, whose message names the UUID rather than the
   * address.
   */
  private void triggerSecutransferUserSignedUpEvent(User user, SignUpSource signUpSource) {
    secutransferUsers.trigger(
        SecuTransferUserSignedUp.now(
            SecutransferUserId.from(UUID.fromString(user.getUuid())),
            SecutransferUserEmail.from(user.getEmail())
                .getOrElseThrow(
                    () ->
                        new IllegalArgumentException(
                            "Could not parse valid secutransfer user email from %s!"
                                .formatted(user.getUuid()))),
            signUpSource));
  }

  private void sendDarCode(HttpSession session, HttpServletResponse response, String address) {
    var user = findUserByEmail.findUserByEmail(address);

    // The limit is checked before a code is generated; over the limit the request fails with
    // IllegalStateException and the session is left unchanged.
    if (twoFactorAuthenticator.isMaxNumberOfSMSReached(user)) {
      log.warn(
          "Sent maximum amount of DAR SMS ({}) to user [{}]. No further SMS can be sent in this registration"
              + " attempt",
          twoFactorAuthenticator.getMaxAllowedSendings(),
          user.getUuid());
      throw new IllegalStateException("No more DAR SMS can be sent in this authentication attempt");
    }

    var code = twoFactorAuthenticator.generateTfaCode();
    try {
      // A false result is turned into TfaRuntimeException so that both kinds of send failure reach
      // the same catch block.
      if (!twoFactorAuthenticator.executeTfaSending(user, code)) {
        throw new TfaRuntimeException("Could not send the DAR code to user " + user.getUuid() + "; no session challenge was activated.");
      }

      // The counter and session change only after a successful send, so a failed send neither
      // counts toward the SMS limit nor replaces a previously stored code.
      twoFactorAuthenticator.updateSentSMSList(user);
      // Only the hashed form is kept; the sign-up check later reads it back as the expected code.
      session.setAttribute(DAR_CODE_SESSION_ATTRIBUTE, code.hashed());
      session.setAttribute(DAR_CODE_OWNER_UUID_SESSION_ATTRIBUTE, user.getUuid());
    } catch (TfaRuntimeException e) {
      // The failure is reported through status 500 and the api-error header rather than an
      // exception, and the method then returns normally.
      response.setStatus(500);
      response.setHeader(API_ERROR, SIGNUP_DAR_ERROR);
    }
  }
}
