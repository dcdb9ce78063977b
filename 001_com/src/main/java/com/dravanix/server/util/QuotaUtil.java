/*
 * Puts storage figures into the model of a web UI page, as numbers for calculations and as text
 * for the page: how much is used and how much is assigned, for one user (by uuid) or, without a
 * uuid, for the whole system against the global quota. An unlimited quota is -1 as a number and
 * "unlimited" as text, and its share in percent is 0. A second call splits the use into the
 * SecuRooms part and the rest.
 */
package com.dravanix.server.util;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.manager.quota.Quota;
import com.dravanix.service.IQuotaService;
import com.dravanix.util.FileUtil;

import java.util.Locale;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.springframework.context.MessageSource;

@UtilityClass
public class QuotaUtil {

    private static final String GLOBAL_QUOTA_ENABLED = "dravanix.storage.globalQuota.enabled";
    private static final String GLOBAL_QUOTA = "dravanix.storage.globalQuota";

    /**
     * Puts the uuid under the given key, then the used and the assigned storage. With a uuid the
     * figures are the user's: the assigned storage is what the user uses plus what the user may
     * still store. Without one they are the system's, against the configured global quota, which
     * the config manager is needed for.
     */
    public static void addQuotaInfoToModel(final Map<String, Object> model, final IQuotaService quotaService, final IConfigManager configManager,
                                           final MessageSource messageSource, final Locale locale, final String modelKey, final String userUuid) {
        model.put(modelKey, userUuid);
        final long used;
        final long assigned;
        if (userUuid != null) {
            used = quotaService.getCurrentSpaceUsed(userUuid);
            final long available = quotaService.getBytesAvailableForUser(userUuid);
            assigned = available < 0 ? Quota.UNLIMITED : used + available;
        } else {
            used = quotaService.getCurrentSpaceUsedOnSystem();
            assigned = configManager.findValueBooleanPrimitive(GLOBAL_QUOTA_ENABLED)
                    ? new Quota(configManager.findValueString(GLOBAL_QUOTA)).getQuotaAsBytes()
                    : Quota.UNLIMITED;
        }
        model.put("MODEL_USED_STORAGE_AS_LONG", used);
        model.put("MODEL_ASSIGNED_STORAGE_AS_LONG", assigned);
        model.put("MODEL_USED_STORAGE", FileUtil.bytesToString(used, locale));
        model.put("MODEL_ASSIGNED_STORAGE", assigned < 0
                ? messageSource.getMessage("quota.unlimited", null, locale)
                : FileUtil.bytesToString(assigned, locale));
        model.put("MODEL_USED_STORAGE_PERCENT", percent(used, assigned));
    }

    /**
     * The used storage split into the part in SecuRooms and the rest, each as number, text and
     * share of the assigned storage.
     */
    public static void addStorageSplitToModel(final Map<String, Object> model, final long usedInSecuRooms, final long usedOtherwise,
                                              final Long assigned) {
        model.put("MODEL_STORAGE_SECUROOMS_AS_LONG", usedInSecuRooms);
        model.put("MODEL_STORAGE_OTHER_AS_LONG", usedOtherwise);
        model.put("MODEL_STORAGE_SECUROOMS", FileUtil.bytesToString(usedInSecuRooms));
        model.put("MODEL_STORAGE_OTHER", FileUtil.bytesToString(usedOtherwise));
        model.put("MODEL_STORAGE_SECUROOMS_PERCENT", percent(usedInSecuRooms, assigned));
        model.put("MODEL_STORAGE_OTHER_PERCENT", percent(usedOtherwise, assigned));
    }

    /**
     * Whole percent of the assigned storage, at most 100; 0 when nothing or unlimited storage is
     * assigned.
     */
    private static int percent(final long part, final Long assigned) {
        if (assigned == null || assigned <= 0) {
            return 0;
        }
        return (int) Math.min(100, part * 100 / assigned);
    }
}
