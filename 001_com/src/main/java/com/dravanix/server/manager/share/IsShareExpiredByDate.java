/*
 * Tells whether a share has expired: it has a positive expiration period and its expiration date
 * (creation plus period) is not after now. A share whose period is zero or less never expires.
 */
package com.dravanix.server.manager.share;

import com.dravanix.model.IShare;
import com.dravanix.server.persistence.node.IShareRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class IsShareExpiredByDate {

    private final IShareRepository shareRepository;

    @Transactional(readOnly = true)
    public boolean isShareExpiredByDate(String shareUuid) {
        final IShare share = shareRepository.findByUuid(shareUuid);
        return share.getExpirationPeriod() > 0 && share.getExpirationDate() <= System.currentTimeMillis();
    }
}
