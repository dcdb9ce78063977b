/*
 * Decides whether a share goes through the malware review: only while at least one scanner
 * provider is activated, and only for shares below end-to-end encryption, whose content the
 * server can read. Providers are read in bean order, which is the order they scan in.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.IShare;
import com.dravanix.server.manager.review.MalwareScannerProvider;
import com.dravanix.server.model.Share;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class ShareReviewService
{
    private final List<MalwareScannerProvider> malwareScannerProviders;

    /**
     * Read anew on every call, so switching a provider takes effect at once.
     */
    public List<MalwareScannerProvider> getActivatedProviders()
    {
        return malwareScannerProviders.stream().filter(MalwareScannerProvider::isActivated).toList();
    }

    public boolean isShareReviewable(final IShare share)
    {
        return isShareReviewable(share.getUuid(), share.getSecurityLevel(), getActivatedProviders());
    }

    public boolean isShareReviewable(final String shareId, final int securityLevel,
        final List<MalwareScannerProvider> activeProviders)
    {
        if (activeProviders.isEmpty())
        {
            log.debug("Share [{}] is not reviewed: no malware scanner is activated.", shareId);
            return false;
        }
        if (Share.isEncrypted(securityLevel))
        {
            log.debug("Share [{}] is not reviewed: its content is encrypted end to end (security level {}).",
                shareId, securityLevel);
            return false;
        }
        return true;
    }
}
