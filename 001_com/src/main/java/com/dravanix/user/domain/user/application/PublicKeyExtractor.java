/*
 * Looks up the public key of a local user, named by email address or by uuid, for senders who
 * encrypt for that user. A name without a user, or a user uuid that is no uuid, gives an empty
 * result; a user without a key pair gives a result without key and hash.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.user.domain.user.infrastructure.PublicKeyInformation;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class PublicKeyExtractor {

    private final FindUserByEmail findUserByEmail;

    private final FindUserByUuid findUserByUuid;

    /**
     * The address is trimmed and lowercased, as stored addresses are kept.
     */
    public Optional<PublicKeyInformation> findPublicKeyByUserEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return Optional.empty();
        }
        return toPublicKeyInformation(this.findUserByEmail.findUserByEmail(StringUtils.lowerCase(StringUtils.trim(email))));
    }

    /**
     * The uuid is parsed as SecutransferUserId does; text that is no uuid finds nobody.
     */
    public Optional<PublicKeyInformation> findPublicKeyByUserId(String userId) {
        return SecutransferUserId.from(userId)
                .fold(_ -> Optional.<IUser>empty(),
                        id -> Optional.ofNullable(this.findUserByUuid.findUserByUuid(id.toString())))
                .flatMap(this::toPublicKeyInformation);
    }

    /**
     * A stored user uuid that is no uuid is logged and gives an empty result.
     */
    private Optional<PublicKeyInformation> toPublicKeyInformation(IUser user) {
        if (user == null) {
            return Optional.empty();
        }
        return SecutransferUserId.from(user.getUuid())
                .peekLeft(reason -> log.warn("Cannot give the public key of user [{}]: {}", user.getUuid(), reason))
                .map(id -> PublicKeyInformation.from(id, user.getPublicKey(), user.getPublicKeyHash(), user.getAddress()))
                .toJavaOptional();
    }
}
