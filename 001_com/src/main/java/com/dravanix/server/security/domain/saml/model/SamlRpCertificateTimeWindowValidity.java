/*
 * How long a relying-party certificate of the SAML self-service is valid: one, two or three years;
 * written as the number of years. from reads one from a requested number of years or from the
 * validity window of a certificate, which must span whole years (compared as UTC dates); anything
 * else is refused with INVALID_TIME_WINDOW_VALIDITY.
 */
package com.dravanix.server.security.domain.saml.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum SamlRpCertificateTimeWindowValidity {
    ONE_YEAR(1),
    TWO_YEARS(2),
    THREE_YEARS(3);

    private final int years;

    public static Either<SamlValidationErrorCode, SamlRpCertificateTimeWindowValidity> from(final Integer years) {
        return Arrays.stream(values())
                .filter(validity -> years != null && validity.years == years)
                .findFirst()
                .<Either<SamlValidationErrorCode, SamlRpCertificateTimeWindowValidity>>map(Result::success)
                .orElseGet(() -> Result.fail(SamlValidationErrorCode.INVALID_TIME_WINDOW_VALIDITY));
    }

    public static Either<SamlValidationErrorCode, SamlRpCertificateTimeWindowValidity> from(final X509Certificate certificate) {
        final Period window = Period.between(utcDate(certificate.getNotBefore()), utcDate(certificate.getNotAfter()));
        if (window.getMonths() != 0 || window.getDays() != 0) {
            return Result.fail(SamlValidationErrorCode.INVALID_TIME_WINDOW_VALIDITY);
        }
        return from(window.getYears());
    }

    private static LocalDate utcDate(final Date date) {
        return date.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
    }

    @Override
    public String toString() {
        return String.valueOf(years);
    }
}
