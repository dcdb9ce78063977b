/*
 * Reads the TOTP settings (dravanix.tfa.app.totp.*), the failure limit and the issuer shown in the
 * authenticator app (the host of dravanix.base.url) on each call, and looks up users by uuid.
 */
package com.dravanix.tfa.domain.app.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.model.User;
import com.dravanix.tfa.domain.app.model.Totp;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TfaAuthAppSettings {

    private static final String DEFAULT_ISSUER = "Dravanix";

    private final LoadConfigService loadConfigService;
    private final FindUserByUuid findUserByUuid;

    public Totp totp() {
        return new Totp(loadConfigService.loadValueString("dravanix.tfa.app.totp.algorithm"),
                loadConfigService.loadValueIntPrimitive("dravanix.tfa.app.totp.digits"),
                loadConfigService.loadValueIntPrimitive("dravanix.tfa.app.totp.period"),
                loadConfigService.loadValueIntPrimitive("dravanix.tfa.app.totp.delay.window"));
    }

    public int maxFailures() {
        return loadConfigService.loadValueIntPrimitive("dravanix.tfa.code.max.count.failures");
    }

    public String issuer() {
        String baseUrl = loadConfigService.loadValueString("dravanix.base.url");
        String host = StringUtils.isBlank(baseUrl) ? null : URI.create(baseUrl.strip()).getHost();
        return StringUtils.isBlank(host) ? DEFAULT_ISSUER : host;
    }

    /**
     * The user entity with that uuid, or null when there is none.
     */
    public User findUser(final String userUuid) {
        IUser user = findUserByUuid.findUserByUuid(userUuid);
        return user instanceof User entity ? entity : null;
    }
}
