/*
 * Fills the variables a sender may write into the body of a delivery's message, so that the
 * notification shows the recipient's own values: ${recipient} (the recipient's address), ${date}
 * (when the delivery was created), ${downloadLink} (the link to the delivery), ${securityLevel}
 * (1 to 4) and ${deliveryId}. Any other text, unknown variables included, stays as it is.
 */
package com.dravanix.server.util;

import com.dravanix.model.IRecipient;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.SecurityUtil;

import org.apache.commons.lang3.StringUtils;

public final class MessageUtil {

    static final String RECIPIENT = "${recipient}";
    static final String DATE = "${date}";
    static final String DOWNLOAD_LINK = "${downloadLink}";
    static final String SECURITY_LEVEL = "${securityLevel}";
    static final String DELIVERY_ID = "${deliveryId}";

    private MessageUtil() {
    }

    /**
     * "Hello ${recipient}, see ${downloadLink}" for recipient a@example.org, delivery "abc" and base
     * URL "https://files.example.org" gives "Hello a@example.org, see
     * https://files.example.org/download/abc". A null body gives the empty text; a variable whose
     * value is unknown (no recipient, no date, an invalid level) is replaced by the empty text.
     */
    public static String replaceMessageVars(String deliveryUuid, String body, IRecipient recipient, Long createdDate, int securityLevel,
                                            String baseUrl) {
        if (body == null) {
            return "";
        }
        String recipientAddress = recipient != null ? StringUtils.defaultString(recipient.getAddress()) : "";
        String date = createdDate != null ? DateTimeUtil.getDateTime(createdDate) : "";
        String downloadLink = StringUtils.stripEnd(StringUtils.defaultString(baseUrl), "/") + "/download/" + StringUtils.defaultString(deliveryUuid);
        String level = SecurityUtil.isInvalidSecurityLevel(securityLevel) ? "" : String.valueOf(SecurityUtil.toDisplayLevel(securityLevel));
        return StringUtils.replaceEach(body,
                new String[] {RECIPIENT, DATE, DOWNLOAD_LINK, SECURITY_LEVEL, DELIVERY_ID},
                new String[] {recipientAddress, date, downloadLink, level, StringUtils.defaultString(deliveryUuid)});
    }
}
