/*
 * Backs the SMS-code step of login for a user who is logged in but has not yet passed two-factor
 * checks. sendCode generates a code, sends it, counts the sending and stores the hashed code in
 * the HTTP session tied to the user's UUID. submitCode then checks the submitted code against it,
 * audits every failure and, on success, marks the session with the user's UUID under
 * sessionParamTfaLoginChecked. getState reports the masked phone, the send count and whether a
 * code is pending. Every entry point first requires a logged-in, non-anonymous user.
 */
package com.dravanix.server.manager.tfa;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.rest.TfaLoginSendResponseREST;
import com.dravanix.dto.rest.TfaLoginStateREST;
import com.dravanix.dto.rest.TfaLoginSubmitREST;
import com.dravanix.dto.rest.TfaLoginSubmitResponseREST;
import com.dravanix.model.IUser;
import com.dravanix.server.authentication.audit.AuditTfaFailed;
import com.dravanix.server.authentication.audit.TfaFailureReason;
import com.dravanix.server.authentication.audit.TfaMethod;
import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException;
import com.dravanix.server.manager.notification.exception.TfaRuntimeException;
import com.dravanix.server.rest.UrlUtil;
import com.dravanix.server.twofactorauthentication.RawTfaCode;
import com.dravanix.server.twofactorauthentication.TwoFactorAuthenticator;
import com.dravanix.server.util.TfaUtil;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.util.HeaderUtil;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Component
@RequiredArgsConstructor
@Log4j2
public class TfaLoginManagerImpl implements ITfaLoginManager {

    /**
     * One shared mapper, used only to serialise the error header entries.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder().build();

    private final TwoFactorAuthenticator twoFactorAuthenticator;
    private final IConfigManager configManager;
    private final FindLoggedInUserService findLoggedInUserService;
    private final AuditTfaFailed auditTfaFailed;

    @Override
    public TfaLoginStateREST getState(HttpSession session) {
        IUser user = requireAuthenticatedUser();

        final String phone = user.getPhone();
        final boolean missing = StringUtils.isEmpty(phone);
        // The phone is masked only when present; a missing number gives null and sets the missing
        // flag instead.
        final String masked = missing ? null : TfaUtil.anonymizePhoneNumber(phone);
        // A code counts as sent whenever the session holds one, whichever user it was stored for.
        final boolean codeSent = session.getAttribute("tfaCode") != null;
        final String helpUrl = configManager.findValueString("dravanix.tfa.help.url");

        // A blank help URL is sent as null.
        return new TfaLoginStateREST(masked,
                missing,
                currentSentCount(user),
                codeSent,
                StringUtils.isNotEmpty(helpUrl) ? helpUrl : null);
    }

    @Override
    public TfaLoginSubmitResponseREST submitCode(TfaLoginSubmitREST command,
                                                 HttpServletResponse response,
                                                 HttpSession session) throws JacksonException {
        IUser user = requireAuthenticatedUser();
        String uuid = user.getUuid();

        // When SMS two-factor authentication is off, no code is checked and the session is still
        // marked as passed below.
        if (TfaUtil.isTfaSmsActivatedForLoggedinUser(configManager)) {
            try {
                // The attempt limit is checked before the code, so a user at the limit is rejected
                // and audited even with a correct code; the exception is rethrown to the caller.
                twoFactorAuthenticator.checkTfaAttempts(user);
            } catch (TfaRuntimeException e) {
                auditTfaFailed.tfaFailed(user.getEmail(), TfaMethod.SMS, TfaFailureReason.ATTEMPT_LIMIT_REACHED);
                throw e;
            }

            final TwoFactorAuthenticator.TfaCode tfaCode = (TwoFactorAuthenticator.TfaCode) session.getAttribute("tfaCode");
            // A code stored for a different UUID is removed from the session and the request
            // fails, so one user's code cannot complete another user's login in the same session.
            if (tfaCode != null && !TfaUtil.isTfaCodeOwnedBy(session, uuid)) {
                TfaUtil.clearTfaCode(session);
                auditTfaFailed.tfaFailed(user.getEmail(), TfaMethod.SMS, TfaFailureReason.CODE_NOT_OWNED);
                return tfaFailedResponse(response);
            }

            // A wrong code is added to the user's failure list, which feeds the attempt limit
            // checked above, and the stored code stays in place for another try.
            if (!twoFactorAuthenticator.isValidSecondFactor(tfaCode, command.code())) {
                twoFactorAuthenticator.updateAuthFailList(user);
                auditTfaFailed.tfaFailed(user.getEmail(), TfaMethod.SMS, TfaFailureReason.INVALID_CODE);
                return tfaFailedResponse(response);
            }

            // A correct code is removed so it cannot be submitted a second time.
            TfaUtil.clearTfaCode(session);
        } else {
            log.debug("Logged in user [{}] has two factor authentication on login not activated.", uuid);
        }

        session.setAttribute("sessionParamTfaLoginChecked", uuid);

        return new TfaLoginSubmitResponseREST(resolveRedirectTarget(command.continueUrl()));
    }

    /**
     * Sets status 401 and an Authorization-Errors header holding a JSON array with one TFA SMS
     * failure entry; it returns null, so no redirect target is sent.
     */
    private TfaLoginSubmitResponseREST tfaFailedResponse(HttpServletResponse response) throws JacksonException {
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.addHeader(
                "Authorization-Errors",
                JSON_MAPPER.writeValueAsString(
                        List.of(
                                new PostAuthenticationCheckException.AuthenticationErrorsEntry(
                                        HeaderUtil.AuthorizationError.TFA_SMS_AUTHORIZATION_FAILED
                                )
                        ))
        );
        return null;
    }

    @Override
    public TfaLoginSendResponseREST sendCode(HttpSession session) {
        IUser user = requireAuthenticatedUser();

        if (!TfaUtil.isTfaSmsActivatedForLoggedinUser(configManager)) {
            throw new AccessDeniedException("SMS two factor authentication is not active for this user");
        }

        // At the limit, no code is generated; the response reports the current count with the
        // limit flag set.
        if (twoFactorAuthenticator.isMaxNumberOfSMSReached(user)) {
            log.error(
                    "The maximum amount of allowed sendings '{}' is already reached. No further SMS can be sent in this authentication attempt.",
                    twoFactorAuthenticator.getMaxAllowedSendings()
            );
            return new TfaLoginSendResponseREST(currentSentCount(user), true);
        }

        RawTfaCode code = twoFactorAuthenticator.generateTfaCode();
        // If sending fails, the method throws before the counter is raised or a code is stored, so
        // a failed send uses up no sending.
        if (!twoFactorAuthenticator.executeTfaSending(user, code)) {
            throw new TfaRuntimeException(
                    "Could not send the TFA code to user " + user.getUuid() + "; no session challenge was activated."
            );
        }
        twoFactorAuthenticator.updateSentSMSList(user);
        // Only the hash of the code is kept, bound to the user's UUID for the ownership check in
        // submitCode.
        TfaUtil.storeTfaCode(session, code.hashed(), user.getUuid());

        return new TfaLoginSendResponseREST(currentSentCount(user), false);
    }

    private IUser requireAuthenticatedUser() {
        IUser user = findLoggedInUserService.findLoggedInUser();
        // Refuses both a missing user and the anonymous principal.
        if (user == null || SecurityUtil.isAnonymousUser(user)) {
            throw new AccessDeniedException("TFA login endpoints require an authenticated pre-TFA user");
        }
        return user;
    }

    private int currentSentCount(IUser user) {
        // The sent-SMS map is keyed by username, not UUID; a user without an entry counts as 0.
        Integer count = twoFactorAuthenticator.getTfaSentSmsMap().get(user.getUsername());
        return count != null ? count : 0;
    }

    /**
     * Returns a server-relative path to redirect to after TFA succeeds. Strips the host portion and falls back to
     * the inbox for blank input and for the root and API paths.
     */
    static String resolveRedirectTarget(String continueUrl) {
        if (StringUtils.isBlank(continueUrl)) {
            return "/secumails/inbox";
        }
        String path = UrlUtil.stripHostPartFromUrl(continueUrl);
        // '/api' and any path under '/api/' fall back to the inbox, while a path such as '/apiary'
        // does not match and is returned unchanged.
        if ("/".equals(path)
                || "/api".equals(path)
                || path.startsWith("/api/")) {
            return "/secumails/inbox";
        }
        return path;
    }

}
