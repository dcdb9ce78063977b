/*
 * Switches a request's security context to another user when a release flag is on and the
 * impersonation email header is non-blank. The current authentication is checked through
 * ImpersonationActor, the header email is normalized and validated, and the target is loaded and
 * checked through ImpersonationTarget. Every refusal goes through denyAndThrow, which logs, writes
 * a best-effort denied audit record, marks the request, writes the reason into the response body
 * and throws AccessDeniedException. On success the started record is written, and then the
 * request's authentication is replaced by a token for the target carrying the target's limited
 * authorities and the actor's session data; the session keeps the actor's own login.
 */
package com.dravanix.secuauth.domain.impersonation.application;

import com.dravanix.config.resolver.ReleaseFlags;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.secuauth.domain.impersonation.model.ImpersonationActor;
import com.dravanix.secuauth.domain.impersonation.model.ImpersonationError;
import com.dravanix.secuauth.domain.impersonation.model.ImpersonationTarget;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class ImpersonationService {

    public static final String RELEASE_FLAG = "dravanix.releaseFlags.security.impersonation.enabled";
    public static final String HEADER_EMAIL = "X-DRAVANIX-Impersonate-Email";
    public static final String HEADER_REASON = "X-DRAVANIX-Impersonate-Reason";
    public static final String HEADER_TRACE_ID = "X-DRAVANIX-Trace-Id";

    /**
     * Keys of the details map attached to the impersonated token.
     */
    public static final String DETAIL_ACTOR = "actor";
    public static final String DETAIL_IMPERSONATED = "impersonated";
    public static final String DETAIL_REASON = "reason";
    public static final String DETAIL_TRACE_ID = "traceId";
    public static final String DETAIL_AUTHORITIES_LIMITED = "authoritiesLimited";
    /**
     * Substituted for a missing header in token details and log lines. AuditImpersonation treats
     * this same literal as unavailable.
     */
    static final String NOT_AVAILABLE = "N/A";

    private final IUserRepository userRepository;
    private final ReleaseFlags releaseFlags;
    private final AuditImpersonation auditImpersonation;

    public boolean isEnabled() {
        return releaseFlags.isReleaseFlagEnabled(RELEASE_FLAG);
    }

    /**
     * Returns without side effects when the flag is off, the header is blank, or no actor can be
     * built from the current authentication. Any denial throws AccessDeniedException after writing
     * to the response. Only a full pass installs the impersonated authentication.
     */
    public void checkImpersonationAndSetSecurityContext(
            HttpServletRequest request, HttpServletResponse response) throws IOException {

        if (!isEnabled()) {
            return;
        }

        var impersonateTargetEmail = request.getHeader(HEADER_EMAIL);
        if (StringUtils.isBlank(impersonateTargetEmail)) {
            return;
        }

        var actorAuth = SecurityContextHolder.getContext().getAuthentication();
        var actorResult = ImpersonationActor.from(actorAuth);
        // An actor that cannot be built leaves the request untouched and produces no denial
        // record, unlike a failed canImpersonate check.
        if (Result.hasFailed(actorResult)) {
            return;
        }
        var actor = Result.getSuccess(actorResult);
        var actorCheck = actor.canImpersonate();
        if (Result.hasFailed(actorCheck)) {
            // fail always ends in denyAndThrow, which throws, so execution never continues past a
            // failed check; the header value is passed here as given, not normalized.
            fail(request, response, Result.getFailure(actorCheck), actorAuth, impersonateTargetEmail);
        }

        // Validation, lookup and later audit records all use the normalized address.
        String normalizedEmail = StringUtil.normalizeEmailAddress(impersonateTargetEmail);
        if (!isValidEmail(normalizedEmail)) {
            denyAndThrow(actorAuth, normalizedEmail, "invalid_email", request, response);
        }

        var targetUser = userRepository.findByAddress(normalizedEmail);

        if (targetUser == null) {
            // Target-not-found cannot be folded into the Either-fail flow because it fires before a
            // target value-object exists, so deny directly.
            denyAndThrow(actorAuth, normalizedEmail, "target_not_found", request, response);
            return;
        }

        var targetResult = ImpersonationTarget.from(targetUser).canBeImpersonated();
        if (Result.hasFailed(targetResult)) {
            fail(request, response, Result.getFailure(targetResult), actorAuth, normalizedEmail);
        }

        // Only the target's checked authorities are granted, none of the actor's. Each string is
        // wrapped in a lambda cast to GrantedAuthority & Serializable so the token stays
        // serializable when stored in the session.
        var authorities = Result.getSuccess(targetResult).asList().stream()
                .map(targetAuthority -> (GrantedAuthority & Serializable) () -> targetAuthority)
                .toList();
        // Spring's three-argument constructor creates an already-authenticated token; the
        // credentials field just holds the placeholder text.
        var impersonatedToken = new UsernamePasswordAuthenticationToken(targetUser, "N/A", authorities);

        var actorUser = AuthenticationHelper.getUserFromAuthentication(actorAuth);
        if (actorUser == null) {
            denyAndThrow(actorAuth, normalizedEmail, "policy_denied", request, response);
            return;
        }
        // The revision from a UserPrincipal takes precedence; otherwise it is read from the loaded
        // user.
        var actorRevision = actorAuth.getPrincipal() instanceof UserPrincipal userPrincipal
                ? userPrincipal.getSessionRevision()
                : actorUser.getSessionRevision();
        if (actorRevision == null || actorUser.getUuid() == null) {
            denyAndThrow(actorAuth, normalizedEmail, "policy_denied", request, response);
            return;
        }

        // Map.of throws NullPointerException on any null value. The checks above guarantee the
        // UUID and revision are non-null, and safeActorId and headerOrNA never return null.
        impersonatedToken.setDetails(Map.of(
                "dravanix.actor.session.uuid", actorUser.getUuid(),
                "dravanix.actor.session.revision", actorRevision,
                DETAIL_ACTOR, safeActorId(actorAuth),
                DETAIL_IMPERSONATED, Boolean.TRUE,
                DETAIL_REASON, headerOrNA(request, HEADER_REASON),
                DETAIL_TRACE_ID, headerOrNA(request, HEADER_TRACE_ID),
                DETAIL_AUTHORITIES_LIMITED, Boolean.TRUE));
        // The raw headers are passed here, and AuditImpersonation maps null to unavailable itself.
        // Because started uses recordOrThrow, an audit failure aborts before the authentication is
        // switched.
        auditImpersonation.started(
                normalizedEmail,
                String.valueOf(targetUser.getUuid()),
                request.getHeader(HEADER_REASON),
                request.getHeader(HEADER_TRACE_ID),
                authorities.stream().map(GrantedAuthority::getAuthority).toList());
        // Impersonation by the headers acts for this one request, so the session is not given the
        // impersonated authentication and keeps the actor's own login.
        AuthenticationHelper.setAuthentication(impersonatedToken, null);

        auditGranted(actorAuth, targetUser, request, authorities.size());
    }

    /**
     * Maps domain errors to response reasons. TARGET_PROTECTED and any unlisted reason both become
     * "policy_denied", so the response cannot tell them apart.
     */
    private void fail(
            HttpServletRequest request, HttpServletResponse response,
            ImpersonationError error, Authentication actorAuth, String impersonateTargetEmail)
            throws IOException {
        String reason;
        switch (error.getReason()) {
            case ACTOR_MISSING_REQUIRED_AUTHORITY -> reason = "actor_missing_required_authority";
            case ACTOR_ALREADY_IMPERSONATED -> reason = "nested_impersonation_not_allowed";
            case TARGET_DISABLED -> reason = "target_disabled";
            case TARGET_PROTECTED -> reason = "policy_denied";
            case TARGET_MISSING_REQUIRED_ROLE -> reason = "target_missing_required_role";
            default -> reason = "policy_denied";
        }
        denyAndThrow(actorAuth, impersonateTargetEmail, reason, request, response);
    }

    private void denyAndThrow(
            Authentication actor, String targetEmailAsGiven, String reason,
            HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Log-side denial trail.
        auditDenied(actor, targetEmailAsGiven, reason, request);
        // Audited IMPERSONATION_DENIED record — best-effort, never blocks the denial.
        auditImpersonation.denied(
                targetEmailAsGiven, reason, request.getHeader(HEADER_TRACE_ID));
        // Mark the denial as already recorded for this request.
        AuditAccessDenied.markRecorded(request);
        // The reason is written into the response body only after both audit paths and the request
        // marker have run.
        response.getWriter().println(reason);
        throw new AccessDeniedException(reason);
    }

    private boolean isValidEmail(String email) {
        // Blank input is rejected before the validator sees it.
        return !StringUtils.isBlank(email) && EmailValidator.getInstance().isValid(email);
    }

    /**
     * Yields "unknown" when there is no authentication or no user can be resolved from it, so
     * callers always get a non-null string.
     */
    private static String safeActorId(Authentication actor) {
        var u = actor == null ? null : AuthenticationHelper.getUserFromAuthentication(actor);
        return u == null ? "unknown" : String.valueOf(u.getUuid());
    }

    /**
     * Only a missing header is replaced; an empty header value is returned as is.
     */
    private static String headerOrNA(HttpServletRequest r, String name) {
        var v = r.getHeader(name);
        return v == null ? NOT_AVAILABLE : v;
    }

    private void auditGranted(
            Authentication actor, IUser subject, HttpServletRequest request, int authorityCount) {
        // Logs the subject's UUID rather than its email.
        log.info(
                "Impersonation granted: actor={}, subjectId={}, reducedAuthoritiesCount={}, reason={}, traceId={}",
                safeActorId(actor),
                subject.getUuid(),
                authorityCount,
                headerOrNA(request, HEADER_REASON),
                headerOrNA(request, HEADER_TRACE_ID));
    }

    // The target email is anonymized before it is logged.
    private void auditDenied(
            Authentication actor, String targetEmailAsGiven, String reason, HttpServletRequest request) {
        log.warn(
                "Impersonation denied: actor={}, target={}, reason={}, traceId={}",
                safeActorId(actor),
                LogMaskingUtil.anonymizeEmail(targetEmailAsGiven),
                reason,
                headerOrNA(request, HEADER_TRACE_ID));
    }
}
