/*
 * The pseudonymous id the product improvement program knows a user by: the SHA-256 of the user's
 * uuid as lowercase hex, the same id the PIP events carry (PipUser), so the uuid itself never
 * leaves the server.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.model;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.util.HashUtil;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ObfuscatedUserId {

    @NonNull String obfuscatedId;

    /**
     * A null or blank uuid fails with USER_ID_EMPTY.
     */
    public static Either<PipDomainErrorCode, ObfuscatedUserId> from(final String userUuid) {
        if (StringUtils.isBlank(userUuid)) {
            return Result.fail(PipDomainErrorCode.USER_ID_EMPTY);
        }
        return Result.success(new ObfuscatedUserId(HashUtil.createUntypedHash(userUuid, "SHA-256")));
    }
}
