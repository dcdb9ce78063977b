/*
 * Reads the delivery cleanup settings that bound the lifetime of a share, for the given user or,
 * when none is given, for the logged-in user (the global values without one). Expiration applies
 * when both the global switch and the user's group switch are on; the bounds are configured in
 * days and handed out in milliseconds.
 */
package com.dravanix.server.util;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.util.DateTimeUtil;

import java.io.Serializable;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ShareExpirationInformer {

    private static final String GLOBAL_ENABLED = "dravanix.delivery.cleanup.global.enabled";
    private static final String ENABLED = "dravanix.delivery.cleanup.enabled";
    private static final String CUSTOMIZABLE = "dravanix.delivery.cleanup.expiration.custom.enabled";
    private static final String MIN_DAYS = "dravanix.delivery.cleanup.expiration.min";
    private static final String MAX_DAYS = "dravanix.delivery.cleanup.expiration.max";

    private final IConfigManager configManager;
    private final FindLoggedInUser findLoggedInUser;

    public boolean isExpirationEnabled(Optional<IUser> user) {
        IUser holder = holder(user);
        return isTrue(GLOBAL_ENABLED, holder) && isTrue(ENABLED, holder);
    }

    /**
     * Whether a share may get a period of its own instead of the maximum.
     */
    public boolean isExpirationCustomizable(Optional<IUser> user) {
        return isTrue(CUSTOMIZABLE, holder(user));
    }

    /**
     * The longest period a share may have, which is also the period a share gets by default; 0
     * when no maximum is configured.
     */
    public long getMaxExpirationTimeInMillis(Optional<IUser> user) {
        return DateTimeUtil.daysToMillis(days(MAX_DAYS, holder(user)));
    }

    /**
     * The longest period a share may have in days, which is also the period a share gets by
     * default; 0 when no maximum is configured.
     */
    public int getMaxExpirationTimeInDays(Optional<IUser> user) {
        return (int) days(MAX_DAYS, holder(user));
    }

    /**
     * The shortest period a share may have; 0 when no minimum is configured.
     */
    public long getMinExpirationTimeInMillis(Optional<IUser> user) {
        return DateTimeUtil.daysToMillis(days(MIN_DAYS, holder(user)));
    }

    /**
     * Null when no user is given and nobody is logged in, which selects the global values.
     */
    private IUser holder(Optional<IUser> user) {
        return user.orElseGet(findLoggedInUser::findLoggedInUser);
    }

    private boolean isTrue(String key, IUser holder) {
        return Boolean.TRUE.equals(configManager.findValueOnPropertyHolder(key, holder));
    }

    private long days(String key, IUser holder) {
        Serializable value = configManager.findValueOnPropertyHolder(key, holder);
        return value instanceof Number number ? number.longValue() : 0;
    }
}
