/*
 * Builds the extra headers of the delivery notifications, by which mail clients and the Outlook
 * add-in recognise a notification of this server and find the share it is about: the kind of
 * notification, the share's uuid and its security level as people see it (1 to 4).
 */
package com.dravanix.notification.domain.notification.infrastructure;

import com.dravanix.info.IShareInfo;
import com.dravanix.model.IShare;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.util.SecurityUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ProduceXDravanixHeaders {

    static final String NOTIFICATION_TYPE_HEADER = "X-DRAVANIX-Notification-Type";

    static final String SHARE_ID_HEADER = "X-DRAVANIX-Share-Id";

    static final String SECURITY_LEVEL_HEADER = "X-DRAVANIX-Security-Level";

    /**
     * Share info without a share gives the notification type alone; a share with a stored level of
     * 20 gives a security level of "3".
     */
    public Map<String, String> produceXDravanixHeaders(IShareInfo shareInfo, NotificationType notificationType) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(NOTIFICATION_TYPE_HEADER, notificationType.getType());
        IShare share = shareInfo == null ? null : shareInfo.getShare();
        if (share != null) {
            headers.put(SHARE_ID_HEADER, share.getUuid());
            if (!SecurityUtil.isInvalidSecurityLevel(share.getSecurityLevel())) {
                headers.put(SECURITY_LEVEL_HEADER, String.valueOf(SecurityUtil.toDisplayLevel(share.getSecurityLevel())));
            }
        }
        return headers;
    }
}
