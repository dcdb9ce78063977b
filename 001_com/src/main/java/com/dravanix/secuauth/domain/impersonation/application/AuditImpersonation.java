/*
 * Writes impersonation audit records through the Audit facade. A started record is written with
 * recordOrThrow, so a failed write reaches the caller. A denied record is best-effort: any failure
 * is only logged. Both methods do nothing when recording is disabled. Both pass free-text values
 * through clean, which strips control characters and caps length. Nullable reason and trace id go
 * through optional, so an absent value is marked unavailable rather than silently left out.
 */
package com.dravanix.secuauth.domain.impersonation.application;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditColumn;
import com.dravanix.audit.domain.model.AuditDetails;
import com.dravanix.server.security.audit.AuthorizationAuditColumn;
import com.dravanix.server.security.audit.AuthorizationAuditEventType;

import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Log4j2
public class AuditImpersonation {

    /**
     * Cap applied by clean after stripping: a 300-char value keeps only its first 255 chars, while
     * a value of 255 or fewer is returned unchanged.
     */
    private static final int MAX_VALUE_LENGTH = 255;
    /**
     * \p{Cntrl} matches the ASCII control characters 0x00–0x1F and 0x7F, so line breaks and tabs
     * never reach a stored audit value.
     */
    private static final Pattern CONTROL_CHARS = Pattern.compile("\\p{Cntrl}");

    private final Audit audit;

    /**
     * Only the email, reason and trace id are cleaned; the target UUID and the authority list are
     * stored exactly as given.
     */
    public void started(
            String targetEmail,
            String targetUuid,
            @Nullable String reason,
            @Nullable String traceId,
            List<String> grantedAuthorities) {
        if (!audit.isRecordingEnabled()) {
            return;
        }
        var details = AuditDetails.builder()
                .with(AuthorizationAuditColumn.AFFECTED_ACCOUNT, clean(targetEmail))
                .with(AuthorizationAuditColumn.TARGET_UUID, targetUuid);
        optional(details, AuthorizationAuditColumn.IMPERSONATION_REASON, reason);
        optional(details, AuthorizationAuditColumn.TRACE_ID, traceId);
        details.with(AuthorizationAuditColumn.GRANTED_AUTHORITIES, grantedAuthorities);
        audit.recordOrThrow(AuthorizationAuditEventType.IMPERSONATION_STARTED, details.build());
    }

    /**
     * The try also covers the isRecordingEnabled check, so even a failure there ends in a warning
     * rather than an exception; the denial reason is stored uncleaned.
     */
    public void denied(String targetEmailAsGiven, String denialReason, @Nullable String traceId) {
        try {
            if (!audit.isRecordingEnabled()) {
                return;
            }
            var details = AuditDetails.builder()
                    .with(AuthorizationAuditColumn.AFFECTED_ACCOUNT, clean(targetEmailAsGiven))
                    .with(AuthorizationAuditColumn.DENIAL_REASON, denialReason);
            optional(details, AuthorizationAuditColumn.TRACE_ID, traceId);
            // DENIED is best-effort on purpose — allowed to be missing on failure.
            audit.record(AuthorizationAuditEventType.IMPERSONATION_DENIED, details.build());
        } catch (Exception e) {
            // DENIED is best-effort: a failed denial-row write must not break the request.
            // This runs in a catch block and emits via the logger (not the audit facade),
            // otherwise a missing denial record would go unnoticed.
            log.warn("Could not record impersonation denied audit event", e);
        }
    }

    /**
     * Records the column only if the cleaned value is neither blank nor the literal {@code "N/A"}.
     * Otherwise the column is explicitly marked via {@link AuditDetails.Builder#unavailable(AuditColumn)}.
     */
    private static void optional(AuditDetails.Builder details, AuditColumn column, @Nullable String value) {
        // A null value becomes empty and is marked unavailable. So is a cleaned "N/A": for
        // example, "N/A\n" loses its newline, equals "N/A", and is marked unavailable instead of
        // being recorded.
        var cleaned = value == null ? "" : clean(value);
        if (cleaned.isBlank() || "N/A".equals(cleaned)) {
            details.unavailable(column);
        } else {
            details.with(column, cleaned);
        }
    }

    /** Strips control characters and bounds the value to {@value #MAX_VALUE_LENGTH} chars. */
    private static String clean(String value) {
        // Stripping happens before truncation, so removed control characters do not count toward
        // the 255-char cap.
        var cleaned = CONTROL_CHARS.matcher(value).replaceAll("");
        return cleaned.length() <= MAX_VALUE_LENGTH ? cleaned : cleaned.substring(0, MAX_VALUE_LENGTH);
    }
}
