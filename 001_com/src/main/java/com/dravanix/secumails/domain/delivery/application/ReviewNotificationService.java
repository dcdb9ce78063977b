/*
 * Who hears of a failed review: the one who sent or shared the reviewed content.
 */
package com.dravanix.secumails.domain.delivery.application;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ReviewNotificationService {

    public Set<String> getMailsForNotification(String senderAddress) {
        return StringUtils.isBlank(senderAddress) ? Set.of() : Set.of(senderAddress);
    }
}
