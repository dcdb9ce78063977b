/*
 * Returns a delivery as a mail at GET /api/2/delivery/{uuid} to callers holding ROLE_ANONYMOUS.
 * GetDelivery decides access for the logged-in user. A failure may be audited and is then handed
 * to DeliveryRestAuthenticationFailureHandler. A success is turned into a MailREST built from the
 * delivery's share, through a direct path for shares at security level 0 and otherwise from the
 * share found by the request UUID. Collaborators arrive through setter injection, and
 * DeliveryAccessed is notified only after the mail has been built.
 */
package com.dravanix.server.rest.service;

import com.dravanix.domain.commons.model.Result;
import com.dravanix.dto.rest.MailREST;
import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.model.IDelivery;
import com.dravanix.model.ISender;
import com.dravanix.model.ITransferEndpoint;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.audit.SecumailsAuditEventType;
import com.dravanix.secumails.domain.delivery.application.AuditDeliveryAccessDenied;
import com.dravanix.secumails.domain.delivery.application.DeliveryAccessed;
import com.dravanix.secumails.domain.delivery.application.GetDelivery;
import com.dravanix.secumails.domain.delivery.infrastructure.rest.DeliveryRestAuthenticationFailureHandler;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDenialReason;
import com.dravanix.secumails.domain.delivery.model.DeliveryDomainErrorCode;
import com.dravanix.secumails.domain.delivery.model.DeliveryError;
import com.dravanix.secumails.domain.inboxforwarding.model.InboxForwardingIfAllowed;
import com.dravanix.server.manager.delivery.FindDeliveryShareByDelivery;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.rest.ApiService;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.repository.query.Param;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController("deliveryApiService")
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@RequestMapping("/api/2/delivery")
@Log4j2
public class DeliveryApiService extends ApiService {

    GetDelivery getDelivery;
    IDownloadManager downloadManager;
    /**
     * Spring supplies an empty Optional when no InboxForwardingIfAllowed bean exists, which turns
     * the original-recipient lookup off.
     */
    Optional<InboxForwardingIfAllowed> inboxForwardingIfAllowedOptional;
    IDeliveryShareRepository deliveryShareRepository;
    FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;
    DeliveryRestAuthenticationFailureHandler deliveryRestAuthenticationFailureHandler;
    AuditDeliveryAccessDenied auditDeliveryAccessDenied;
    FindLoggedInUser findLoggedInUser;
    FindDeliveryShareByDelivery findDeliveryShareByDelivery;
    IShareManager shareManager;
    DeliveryAccessed deliveryAccessed;

    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    @GetMapping(value = "/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Transactional
    public MailRESTWrapper getMailByDeliveryUuid(@Param("uuid") @PathVariable String uuid, HttpServletResponse response) throws IOException {
        // The same user value goes to GetDelivery for the access decision and to the audit and
        // access hooks. recordNotParticipant accepts both null and anonymous users.
        var result = findLoggedInUser.findLoggedInUser();
        var deliveryResult = getDelivery.findDelivery(uuid, result);
        if (Result.hasFailed(deliveryResult)) {
            var error = (DeliveryError) Result.getFailure(deliveryResult);
            // Only a caller refused as a non-participant is audited; other failure reasons go
            // straight to the failure handler.
            if (error.getReason() == DeliveryDomainErrorCode.USER_CANT_ACCESS_DELIVERY) {
                recordNotParticipant(uuid, result);
            }
            // The handler writes the error to the response itself, so the method returns null
            // instead of a body.
            deliveryRestAuthenticationFailureHandler.handleDeliveryAuthenticationError(response, error, uuid);
            return null;
        }
        // Level-0 shares are mapped by fromLevel1Delivery. For any other share, or none, the share
        // is looked up again by the request UUID and mapped with createMail.
        var mail = fromLevel1Delivery((IDelivery) deliveryResult.get()).orElseGet(() -> {
            var deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(uuid);
            return new MailRESTWrapper(createMail(deliveryShare, (IDelivery) deliveryResult.get()));
        });
        // This runs only after the mail was built, so an exception during mapping leaves the
        // access unrecorded. @Transactional keeps the lookup, the mapping and this call in one
        // transaction.
        deliveryAccessed.deliveryAccessed((IDelivery) deliveryResult.get(), result);
        return mail;
    }

    private void recordNotParticipant(String deliveryUuid, IUser loggedInUser) {
        // Audit failures are logged and swallowed so they never change the response the caller
        // receives.
        try {
            IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(deliveryUuid);
            if (deliveryShare == null) {
                log.warn("Audit event [{}] for delivery [{}] was not recorded: no delivery share found.",
                        SecumailsAuditEventType.DELIVERY_ACCESS_DENIED, deliveryUuid);
                return;
            }

            // Anonymous or absent users are recorded without a delivery box address.
            String deliveryBoxAddress = loggedInUser == null || SecurityUtil.isAnonymousUser(loggedInUser) ? null : loggedInUser.getAddress();
            auditDeliveryAccessDenied.accessDenied(
                    deliveryShare.getUuid(),
                    deliveryShare.getSecurityLevel(),
                    deliveryBoxAddress,
                    DeliveryAccessDenialReason.NOT_PARTICIPANT
            );
        } catch (RuntimeException e) {
            log.warn("Audit event [{}] for delivery [{}] was not recorded, will continue.",
                    SecumailsAuditEventType.DELIVERY_ACCESS_DENIED, deliveryUuid, e);
        }
    }

    /**
     * Builds the mail from the share, then fills in what the assembler does not: the disclaimer
     * flag, sender, BCC list, total size, original recipients and the delivery's state.
     */
    private MailREST createMail(IDeliveryShare deliveryShare, @NonNull IDelivery delivery) {
        MailREST mailREST = getAssembler().map(deliveryShare, MailREST.class);
        // A null mapping result becomes an IllegalStateException rather than an empty mail.
        if (mailREST == null) {
            throw new IllegalStateException("Delivery share could not be mapped to a mail");
        }
        mailREST.setDisclaimerAcceptanceRequired(downloadManager.isDisclaimerAcceptanceRequired(delivery));

        ISender sender = delivery.getOriginatorOrSender();
        // With no sender, the from field keeps whatever the assembler set.
        if (sender != null) {
            mailREST.setFrom(sender.getAddress());
        }

        // bcc recipients
        IUser user = findLoggedInUser.findLoggedInUser();
        // The share owner sees every recipient address as BCC, and anyone else sees only their own
        // address. Example: for deliveries to x and y, the owner gets [x, y] and recipient x gets
        // [x]. Deliveries without a recipient are skipped.
        if (deliveryShare.getOwner() != null && user.getUuid().equals(deliveryShare.getOwner().getShareMember().getUuid())) {
            List<String> bccRecipientsAddresses = deliveryShare.getDeliveries().stream()
                    .map(IDelivery::getRecipient)
                    .filter(Objects::nonNull)
                    .map(ITransferEndpoint::getAddress)
                    .toList();
            mailREST.setBccRecipients(bccRecipientsAddresses);
        } else {
            mailREST.setBccRecipients(List.of(user.getAddress()));
        }

        mailREST.setTotalSize(shareManager.findTotalSizeOfShare(deliveryShare));

        mailREST.setOriginalRecipients(findOriginalRecipientsByDeliveryShare(deliveryShare));

        mailREST.setState(delivery.getState());
        return mailREST;
    }

    private List<String> findOriginalRecipientsByDeliveryShare(IDeliveryShare deliveryShare) {
        // Original recipients are revealed only when the inbox forwarding bean exists and allows
        // the currently authenticated user; otherwise the list is empty.
        if (inboxForwardingIfAllowedOptional.isPresent()) {
            InboxForwardingIfAllowed inboxForwardingIfAllowed = inboxForwardingIfAllowedOptional.get();
            if (findCurrentlyAuthenticatedService.findCurrentlyAuthenticated().filter(inboxForwardingIfAllowed::isAllowedForUser).isPresent()) {
                return deliveryShareRepository.findOriginalRecipientsByDeliveryShareId(deliveryShare.getUuid());
            }
        }
        return List.of();

    }

    private Optional<MailRESTWrapper> fromLevel1Delivery(@NonNull IDelivery delivery) {
        IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(delivery.getUuid());
        // Returns empty when no share exists or its security level is not 0, which makes the
        // caller fall back to its own lookup by request UUID.
        if (deliveryShare == null || deliveryShare.getSecurityLevel() != 0) {
            return Optional.empty();
        }
        return Optional.of(new MailRESTWrapper(createMail(deliveryShare, delivery)));
    }

    @Autowired
    public void setAuditDeliveryAccessDenied(AuditDeliveryAccessDenied auditDeliveryAccessDenied) {
        this.auditDeliveryAccessDenied = auditDeliveryAccessDenied;
    }

    @Autowired
    public void setFindDeliveryShareByDelivery(FindDeliveryShareByDelivery findDeliveryShareByDelivery) {
        this.findDeliveryShareByDelivery = findDeliveryShareByDelivery;
    }

    @Autowired
    public void setDeliveryRestAuthenticationFailureHandler(DeliveryRestAuthenticationFailureHandler deliveryRestAuthenticationFailureHandler) {
        this.deliveryRestAuthenticationFailureHandler = deliveryRestAuthenticationFailureHandler;
    }

    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }

    @Autowired
    public void setDownloadManager(@Qualifier("downloadManager") IDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Autowired
    public void setFindCurrentlyAuthenticatedService(FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService) {
        this.findCurrentlyAuthenticatedService = findCurrentlyAuthenticatedService;
    }

    @Autowired
    public void setGetDelivery(GetDelivery getDelivery) {
        this.getDelivery = getDelivery;
    }

    /**
     * required = false lets the controller start without this dependency; the Optional is then
     * empty.
     */
    @Autowired(required = false)
    public void setInboxForwardingIfAllowedOptional(Optional<InboxForwardingIfAllowed> inboxForwardingIfAllowedOptional) {
        this.inboxForwardingIfAllowedOptional = inboxForwardingIfAllowedOptional;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    @PreAuthorize("denyAll")
    protected void setShareManager(IShareManager shareManager) {
        this.shareManager = shareManager;
    }

    @Autowired
    public void setDeliveryAccessed(DeliveryAccessed deliveryAccessed) {
        this.deliveryAccessed = deliveryAccessed;
    }

}
