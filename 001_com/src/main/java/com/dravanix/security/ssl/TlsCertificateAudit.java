/*
 * Turns certificate changes reported by the keystore service into audit records, with subject,
 * issuer, SHA-256 fingerprint and expiry read from each X.509 certificate. stored and deleted are
 * the entry points. Both return at once while recording is disabled, and both build their record
 * through details. For replacements, changes adds a before-and-after diff.
 */
package com.dravanix.security.ssl;

import static com.dravanix.config.audit.ConfigAuditColumn.CERTIFICATE_ALIAS;
import static com.dravanix.config.audit.ConfigAuditColumn.CERTIFICATE_ISSUER;
import static com.dravanix.config.audit.ConfigAuditColumn.CERTIFICATE_SHA256_FINGERPRINT;
import static com.dravanix.config.audit.ConfigAuditColumn.CERTIFICATE_SUBJECT;
import static com.dravanix.config.audit.ConfigAuditColumn.CERTIFICATE_VALID_UNTIL;
import static com.dravanix.config.audit.ConfigAuditEventType.TLS_CERTIFICATE_ADDED;
import static com.dravanix.config.audit.ConfigAuditEventType.TLS_CERTIFICATE_DELETED;
import static com.dravanix.config.audit.ConfigAuditEventType.TLS_CERTIFICATE_REPLACED;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditChanges;
import com.dravanix.audit.domain.model.AuditDetails;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HexFormat;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Builds {@code TLS_CERTIFICATE_*} audit records from keystore mutations. Only X.509 certificates
 * are audited. A {@code previous} that is not an X.509 certificate (e.g. {@code null}) signals a
 * newly added certificate, and a re-saved identical certificate is recorded as nothing rather than
 * a spurious replacement.
 */
@Component
@AllArgsConstructor
class TlsCertificateAudit {

    /**
     * Renders digest bytes as uppercase hex pairs joined by colons; a 32-byte SHA-256 digest
     * becomes 32 pairs with 31 colons, 95 characters in all.
     */
    private static final HexFormat FINGERPRINT = HexFormat.ofDelimiter(":").withUpperCase();

    private final Audit audit;

    void stored(String alias, @Nullable Certificate previous, Certificate current) {
        if (!audit.isRecordingEnabled()) {
            return;
        }
        // Runs before the type checks. equals against a null previous is false, so a first save
        // falls through to the checks below.
        if (current.equals(previous)) {
            return;
        }
        if (!(current instanceof X509Certificate currentCert)) {
            return;
        }
        if (!(previous instanceof X509Certificate previousCert)) {
            audit.record(TLS_CERTIFICATE_ADDED, details(alias, currentCert).build());
            return;
        }
        // Both certificates are X.509 and differ here, so the record carries the new certificate's
        // details plus a diff of the four fields.
        audit.record(TLS_CERTIFICATE_REPLACED,
            details(alias, currentCert).withChanges(changes(previousCert, currentCert)).build());
    }

    void deleted(String alias, X509Certificate deleted) {
        if (!audit.isRecordingEnabled()) {
            return;
        }
        audit.record(TLS_CERTIFICATE_DELETED, details(alias, deleted).build());
    }

    /**
     * Subject and issuer use the principals' default RFC 2253 string form. A fingerprint failure
     * marks only that column unavailable instead of dropping the record. The validity end is
     * passed as epoch milliseconds.
     */
    private static AuditDetails.Builder details(String alias, X509Certificate certificate) {
        var details = AuditDetails.builder()
            .with(CERTIFICATE_ALIAS, alias)
            .with(CERTIFICATE_SUBJECT, certificate.getSubjectX500Principal().getName())
            .with(CERTIFICATE_ISSUER, certificate.getIssuerX500Principal().getName());
        try {
            details.with(CERTIFICATE_SHA256_FINGERPRINT, fingerprint(certificate));
        } catch (GeneralSecurityException e) {
            details.unavailable(CERTIFICATE_SHA256_FINGERPRINT);
        }
        return details.withTimestamp(CERTIFICATE_VALID_UNTIL, certificate.getNotAfter().getTime());
    }

    /**
     * Column keys are the enum constant names and every value is a string, so the expiry goes
     * through validUntil rather than being passed as a timestamp.
     */
    private static AuditChanges changes(X509Certificate previous, X509Certificate current) {
        return AuditChanges.builder()
            .withString(CERTIFICATE_SUBJECT.name(),
                previous.getSubjectX500Principal().getName(),
                current.getSubjectX500Principal().getName())
            .withString(CERTIFICATE_ISSUER.name(),
                previous.getIssuerX500Principal().getName(),
                current.getIssuerX500Principal().getName())
            .withString(CERTIFICATE_SHA256_FINGERPRINT.name(),
                fingerprintOrNull(previous),
                fingerprintOrNull(current))
            .withString(CERTIFICATE_VALID_UNTIL.name(),
                validUntil(previous),
                validUntil(current))
            .build();
    }

    private static String validUntil(X509Certificate certificate) {
        // ISO-8601 text in UTC, as produced by Instant.toString.
        return Instant.ofEpochMilli(certificate.getNotAfter().getTime()).toString();
    }

    /**
     * In the diff, null stands for a fingerprint that could not be computed; the unavailable
     * marker used by details is not applied there.
     */
    private static @Nullable String fingerprintOrNull(X509Certificate certificate) {
        try {
            return fingerprint(certificate);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static String fingerprint(X509Certificate certificate)
        throws GeneralSecurityException {
        // Hashes the DER encoding. getEncoded may throw CertificateEncodingException, and a
        // missing SHA-256 provider throws NoSuchAlgorithmException; both are
        // GeneralSecurityException subclasses.
        var digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        return FINGERPRINT.formatHex(digest);
    }
}
