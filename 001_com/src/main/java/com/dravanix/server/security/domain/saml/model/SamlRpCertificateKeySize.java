/*
 * The RSA key sizes the SAML self-service offers for the relying-party key pair, 2048 and 4096
 * bits; written as the number of bits. from reads one from a requested size or from the key of a
 * certificate; any other size is refused with INVALID_KEY_SIZE.
 */
package com.dravanix.server.security.domain.saml.model;

import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum SamlRpCertificateKeySize {
    SIZE_2048(2048),
    SIZE_4096(4096);

    private final int bits;

    public static Either<SamlValidationErrorCode, SamlRpCertificateKeySize> from(final Integer bits) {
        return Arrays.stream(values())
                .filter(size -> bits != null && size.bits == bits)
                .findFirst()
                .<Either<SamlValidationErrorCode, SamlRpCertificateKeySize>>map(Result::success)
                .orElseGet(() -> Result.fail(SamlValidationErrorCode.INVALID_KEY_SIZE));
    }

    public static Either<SamlValidationErrorCode, SamlRpCertificateKeySize> from(final X509Certificate certificate) {
        if (!(certificate.getPublicKey() instanceof RSAPublicKey key)) {
            return Result.fail(SamlValidationErrorCode.INVALID_KEY_SIZE);
        }
        return from(key.getModulus().bitLength());
    }

    @Override
    public String toString() {
        return String.valueOf(bits);
    }
}
