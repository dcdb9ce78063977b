/*
 * Serves the mail REST endpoints under /api/2/mail, where each mail is a delivery share and each
 * recipient is represented by a delivery inside it. Every endpoint is guarded by a PreAuthorize
 * expression and then hands lookups, delivering, uploading and deleting to injected managers and
 * repositories. Share entities are mapped through getAssembler() into MailREST objects, then
 * wrapped for the response. A new mail goes through registerMail, optionally updateMail, and then
 * one of the send endpoints, which commit pending uploads before delivering. Mail views also carry
 * the sender address, BCC lists and total size, plus original recipients when inbox forwarding is
 * allowed for the current user.
 */
package com.dravanix.server.rest.service;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.MailREST;
import com.dravanix.dto.rest.MailStatusREST;
import com.dravanix.dto.rest.RecipientDownloadsREST;
import com.dravanix.dto.rest.wrapper.DeliveryRESTWrapper;
import com.dravanix.dto.rest.wrapper.MailForwardRESTWrapper;
import com.dravanix.dto.rest.wrapper.MailRESTListWrapper;
import com.dravanix.dto.rest.wrapper.MailRESTWrapper;
import com.dravanix.dto.rest.wrapper.MailSendRESTWrapper;
import com.dravanix.dto.rest.wrapper.MailStatusRESTWrapper;
import com.dravanix.dto.rest.wrapper.RecipientDownloadsRESTListWrapper;
import com.dravanix.dto.rest.wrapper.RegisterMailRESTWrapper;
import com.dravanix.exception.ExternalUsersHaveNoSecuPassSetException;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.MailAccessDeniedException;
import com.dravanix.exception.NoRecipientsForShareAvailableException;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISender;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.ITransferEndpoint;
import com.dravanix.model.IUser;
import com.dravanix.model.rest.DRAVANIXMail;
import com.dravanix.model.rest.wrapper.DRAVANIXMailListWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXMailStatusWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXMailWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXRecipientDownloadsListWrapper;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.notification.domain.notification.application.ConfirmSubmitboxSubmissionService;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuFormSubmitterConfirmationService;
import com.dravanix.secumails.domain.delivery.application.AuditDeliveryAccessDenied;
import com.dravanix.secumails.domain.delivery.application.DeliveryAccessed;
import com.dravanix.secumails.domain.delivery.application.RegisterDownloadService;
import com.dravanix.secumails.domain.delivery.model.DeliveryAccessDenialReason;
import com.dravanix.secumails.domain.delivery.model.DeliveryShareId;
import com.dravanix.secumails.domain.inboxforwarding.model.InboxForwardingIfAllowed;
import com.dravanix.server.manager.delivery.DeleteDelivery;
import com.dravanix.server.manager.delivery.FindDeliveryShareByDelivery;
import com.dravanix.server.manager.delivery.FindDeliveryShareByUuid;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.delivery.IDeliveryNoCycleManager;
import com.dravanix.server.manager.delivery.RestDeliveryManager;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.manager.secuform.ISecuFormManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.share.DeliveryShareRecipientProjection;
import com.dravanix.server.manager.share.DeliveryShareSenderProjection;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.submit.ISubmitManager;
import com.dravanix.server.manager.upload.IUploadManager;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.model.transfer.SubmitTicket;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.exception.DeliveriesWithoutFilesDisallowedException;
import com.dravanix.server.rest.validator.command.MailForwardRESTWrapperValidator;
import com.dravanix.server.util.LanguageCodeExtractor;
import com.dravanix.server.util.ShareExpirationInformer;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.trust_networks.connection.infrastructure.IsEmailDomainInTrustNetworkInterface;
import com.dravanix.trust_networks.domain.connection.application.IsEmailDomainInTrustNetwork;
import com.dravanix.user.domain.user.application.FindCurrentlyAuthenticatedService;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.StringUtil;
import com.dravanix.webui.util.OutlookUtil;
import com.dravanix.webui.util.WebuiTools;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;
import lombok.val;

import org.apache.commons.validator.routines.EmailValidator;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.repository.query.Param;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Service to handle delivery related requests for MailAPI
 */
@Log4j2
@RestController("mailApiService")
@RequestMapping(value = "/api/2/mail")
@RequiredArgsConstructor
public class MailApiService extends ApiService {
    /**
     * Upper bound used by retrieveValidSubmitterEmails: valid submitter addresses past the first
     * 100 are dropped and a warning is logged.
     */
    private static final int MAX_NUMBER_OF_SUBMITTERS = 100;

    /**
     * Maximum number of share summaries returned by a single paged mail-list endpoint call.
     */
    static final int MAX_MAIL_LIST_LIMIT = 1000;

    /**
     * The only final field, so Lombok's RequiredArgsConstructor makes it the sole constructor
     * argument; initBinderMailForwardRESTWrapper attaches it to the forward request bodies.
     */
    private final MailForwardRESTWrapperValidator mailForwardRESTWrapperValidator;

    /**
     * These collaborators are not final, so they are filled by the Autowired setters further down
     * and stay null until Spring has run them. Setters marked denyAll refuse any later call that
     * goes through method security.
     */
    private IDeliveryManager deliveryManager;
    private FindDeliveryShareByUuid findDeliveryShareByUuid;
    private FindDeliveryShareByDelivery findDeliveryShareByDelivery;
    private IDeliveryNoCycleManager deliveryNoCycleManager;
    private DeleteDelivery deleteDelivery;
    private IShareManager shareManager;
    private FindChildren findChildren;
    private DeleteShare deleteShare;
    private RestDeliveryManager restDeliveryManager;
    private FindLoggedInUserService findLoggedInUserService;
    private ShareExpirationInformer shareExpirationInformer;
    private IDownloadManager downloadManager;
    private ISecuFormManager secuFormManager;
    private ISecurityManager securityManager;
    private FindLoggedInUser findLoggedInUser;
    private ISubmitManager submitManager;
    private IUploadManager uploadManager;
    private IUploadTicketRepository uploadTicketRepository;
    private IDeliveryShareRepository deliveryShareRepository;
    private FindCurrentlyAuthenticatedService findCurrentlyAuthenticatedService;
    /**
     * When this Optional is empty, both findOriginalRecipientsByDeliveryShare variants return
     * empty results, so no mail view carries original recipients.
     */
    private Optional<InboxForwardingIfAllowed> inboxForwardingIfAllowedOptional;
    private LoadConfigService loadConfigService;
    private IConfigManager configManager;
    /**
     * Trust network lookup used by registerDownloadByDelivery to divert recipients whose e-mail
     * domain belongs to a trust network.
     */
    private IsEmailDomainInTrustNetworkInterface isEmailDomainInTrustNetwork;
    private RegisterDownloadService registerDownloadService;
    private LanguageCodeExtractor languageCodeExtractor;
    private DeliveryAccessed deliveryAccessed;
    private AuditDeliveryAccessDenied auditDeliveryAccessDenied;
    private ConfirmSubmitboxSubmissionService confirmSubmitboxSubmissionService;
    private NotifyAboutSecuFormSubmitterConfirmationService notifyAboutSecuFormSubmitterConfirmationService;

    /**
     * Returns the status of the given mail.
     *
     * @param mailUuid delivery share uuid
     * @return status of mail
     */
    @Transactional
    @GetMapping(value = "/{mailUuid}/status", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_RECEIVER', 'ROLE_SENDER') " +
            "AND (@authz.checkParam(#mailUuid, 'ownerAccessExistingSharePermissionChecker') " +
            "OR @authz.checkParam(#mailUuid, 'accessDeliveryOfDeliverySharePermissionChecker'))")
    public DRAVANIXMailStatusWrapper checkStatus(@PathVariable String mailUuid) {
        // check if logged in user has membership to mail
        IShareMembership membership = shareManager.findShareMembershipByShareByLoggedInUser(mailUuid);
        // Fails the request when no membership exists for the logged-in user, because the mapping
        // below dereferences it.
        Assert.notNull(membership, "User must have membership to Mail!");

        // The status is mapped from the membership record, not from the share; the access fields
        // are then set over the mapped values.
        MailStatusREST mailStatusREST = getAssembler().map(membership, MailStatusREST.class);
        boolean accessToShare = deliveryManager.hasLoggedInUserAccessToShare(mailUuid);
        // set access flag on mail
        mailStatusREST.setAccess(accessToShare);
        // The deny reason is only looked up when access is false, so a user who has access gets no
        // reason set here.
        if (!accessToShare) {
            mailStatusREST.setAccessDeniedReason(deliveryManager.getAccessDeniedReasonForShareAndLoggedInUser(mailUuid));
        }

        return new MailStatusRESTWrapper(mailStatusREST);
    }

    /**
     * Deletes the given mail.
     *
     * @param mailUuid mail uuid
     */
    @Transactional
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @DeleteMapping("/{mailUuid}")
    @PreAuthorize("hasAnyAuthority('ROLE_SENDER', 'ROLE_RECEIVER') " +
            "AND (@authz.checkParam(#mailUuid, 'ownerAccessExistingSharePermissionChecker') " +
            "OR @authz.checkParam(#mailUuid, 'accessDeliveryOfDeliverySharePermissionChecker'))")
    public void deleteMail(@PathVariable String mailUuid) {
        // Deletion is gated by the dravanix.delivery.share.deletable configuration flag. When the
        // flag is false, every caller gets IllegalStateException before anything is looked up,
        // owners included.
        if (!configManager.findValueBoolean("dravanix.delivery.share.deletable")) {
            throw new IllegalStateException("Logged in user is not allowed to delete delivery ["
                    + mailUuid + "]");
        }

        // A share that cannot be found, or whose owner is not the logged-in user, takes the else
        // branch. That branch removes only the delivery found for the logged-in user.
        IDeliveryShare deliveryShare = shareManager.findDeliveryShare(mailUuid);
        // the owner deletes the whole share, any other user only the own delivery
        if (deliveryShare != null
                && shareManager.isUserOwnerOfShare(deliveryShare.getName(), findLoggedInUser.findLoggedInUser().getUuid())) {
            deleteShare.deleteDeliveryShare(deliveryShare);
        } else {
            // findDeliveryFromShareByLoggedInUser picks the caller's own delivery in the share,
            // and deleteDelivery receives whatever it returns.
            IDelivery delivery = deliveryManager.findDeliveryFromShareByLoggedInUser(mailUuid);
            deleteDelivery.deleteDelivery(delivery);
        }
    }

    /**
     * Commits the download of the given mail.
     *
     * @param uuid    delivery share uuid
     * @param request the request, used to determine the browser name
     */
    @Transactional(rollbackFor = Exception.class)
    @PostMapping(value = "/{mailUuid}/download/commit", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_RECEIVER', 'ROLE_SENDER') " +
            "AND (@authz.checkParam(#uuid, 'ownerAccessExistingSharePermissionChecker') " +
            "OR @authz.checkParam(#uuid, 'accessDeliveryOfDeliverySharePermissionChecker') " +
            "OR @authz.checkParam(#uuid, 'accessNodeGloballyAvailablePermissionChecker'))")
    public void forceCommitDownload(@PathVariable("mailUuid") String uuid, HttpServletRequest request) throws Exception {
        // The browser name is derived from the request and passed along with the commit. The
        // transaction rolls back on any exception, checked ones included.
        restDeliveryManager.commitDeliveryDownload(uuid, WebuiTools.getBrowserName(request));
    }

    /**
     * Forward (deliver) given mail to given recipients
     *
     * @param mailUuid                 delivery share uuid
     * @param mailForwardRESTWrapper   the forward command with all recipients
     * @return current formed delivery share
     */
    @Transactional
    @PostMapping("/{mailUuid}/forward")
    @PreAuthorize("hasAnyAuthority('ROLE_RECEIVER', 'ROLE_SENDER') " +
            "AND (@authz.checkParam(#mailUuid, 'ownerAccessExistingSharePermissionChecker') " +
            "OR @authz.checkParam(#mailUuid, 'accessNodeGloballyAvailablePermissionChecker'))")
    public DRAVANIXMailWrapper forward(@PathVariable String mailUuid,
                                                  @Validated @RequestBody MailForwardRESTWrapper mailForwardRESTWrapper) {
        // Rejects a null or empty path value before forwardMail runs; the delivery-uuid variant
        // makes the same check on its own parameter.
        Assert.notNullOrEmpty(mailUuid, "Mail uuid must not be empty!");
        return forwardMail(mailUuid, mailForwardRESTWrapper);
    }

    /**
     * Forward (deliver) the mail of the given delivery to given recipients
     *
     * @param deliveryUuid             delivery uuid
     * @param mailForwardRESTWrapper   the forward command with all recipients
     * @return current formed delivery share
     */
    @Transactional
    @PostMapping("/delivery/{deliveryUuid}/forward")
    @PreAuthorize("hasAnyAuthority('ROLE_RECEIVER', 'ROLE_SENDER') " +
            "AND (@authz.checkParam(#deliveryUuid, 'ownerAccessDeliveryPermissionChecker') " +
            "OR @authz.checkParam(#deliveryUuid, 'accessDeliveryGloballyAvailablePermissionChecker'))")
    public DRAVANIXMailWrapper forwardMailByDeliveryUuid(@PathVariable String deliveryUuid,
                                                      @Validated @RequestBody MailForwardRESTWrapper mailForwardRESTWrapper) {
        Assert.notNullOrEmpty(deliveryUuid, "Delivery uuid must not be empty!");

        // Resolves the share that holds the delivery, so forwarding by delivery uuid ends in the
        // same forwardMail path, keyed by the share uuid.
        IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(deliveryUuid);

        return forwardMail(deliveryShare.getUuid(), mailForwardRESTWrapper);
    }

    private DRAVANIXMailWrapper forwardMail(String mailUuid, MailForwardRESTWrapper mailForwardRESTWrapper) {
        // A validated body may still lack a command. This assert comes before the
        // getCommand().getRecipients() calls below, which would otherwise dereference null.
        Assert.notNull(mailForwardRESTWrapper.getCommand(), "Forward command must not be null!");

        String recipients = String.join(";", mailForwardRESTWrapper.getCommand().getRecipients());

        // A failure while delivering is logged and not rethrown, so the endpoint still answers
        // with the share as it now stands. The response alone does not show whether the forward
        // took effect.
        try {
            deliveryManager.deliver(mailUuid, recipients);
            log.debug("Added #{} recipient(s) to share [{}]", mailForwardRESTWrapper.getCommand().getRecipients().size(), mailUuid);
        } catch (Exception e) {
            log.error("Can not add recipient(s) to share [{}]", mailUuid, e);
        }

        // The share is read again after delivering, so the response reflects any recipients just
        // added.
        return new MailRESTWrapper(createSneakyMail(findDeliveryShareByUuid.findDeliveryShareByUuid(mailUuid)));
    }

    /**
     * Returns download times for all recipients of a mail.
     *
     * @param mailUuid delivery share uuid
     * @return the list of the download times of each recipient for a mail
     */
    @Transactional(readOnly = true)
    @GetMapping(value = "/{mailUuid}/downloads", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAuthority('ROLE_SENDER') " +
            "AND @authz.checkParam(#mailUuid, 'ownerAccessSharePermissionChecker')")
    public DRAVANIXRecipientDownloadsListWrapper getDownloadTimes(@PathVariable String mailUuid) {

        // Loads the share and pairs each of its deliveries with its download tickets through
        // createDeliveryInfos. Access is limited by ownerAccessSharePermissionChecker.
        val deliveryShare = this.shareManager.findDeliveryShare(mailUuid);
        val deliveryInfos = this.deliveryManager.createDeliveryInfos(deliveryShare);

        val recipientDownloads = new ArrayList<RecipientDownloadsREST>();

        for (val pair : deliveryInfos.stream().filter(info -> info.getDelivery().getRecipient() != null).toList()) { // not the sender's own delivery
            val address = pair.getDelivery().getRecipient().getAddress();
            // Only tickets with state 30 or higher count, and each contributes its commit date as
            // epoch milliseconds. For example, tickets in states 20, 30 and 40 yield two
            // timestamps. A recipient with no such ticket still appears, with an empty list.
            val downloadTimes = pair.getDownloadTickets().stream()
                    .filter(x -> x.getState() >= 30)
                    .map(IDownloadTicket::getCommitDate).map(Date::getTime).toList();

            recipientDownloads.add(new RecipientDownloadsREST(address, downloadTimes));
        }

        return new RecipientDownloadsRESTListWrapper(recipientDownloads);
    }

    /**
     * Returns the mails in the inbox of the currently logged in user, optionally filtered by download state.
     * The list is truncated to the number of the newest mails given by {@code limit}
     * (a limit of {@code 0} means {@link #MAX_MAIL_LIST_LIMIT}).
     *
     * @param showDownloaded     {@code true} to return only downloaded mails, {@code false} to return only not downloaded mails
     * @param limit              maximum number of newest mails to return, must be {@code >= 0}
     * @param loadDownloadableOnly {@code true} to return only downloadable mails
     * @return the list of mails in the inbox of the currently logged in user
     */
    @Transactional(readOnly = true)
    @GetMapping("/inbox")
    @PreAuthorize("hasAuthority('ROLE_RECEIVER')")
    public DRAVANIXMailListWrapper getInboxMails(
            @RequestParam(required = false, defaultValue = "false") boolean showDownloaded,
            @RequestParam(required = false, defaultValue = "0") int limit,
            @RequestParam(required = false, defaultValue = "true") boolean loadDownloadableOnly) {
        // showDownloaded selects share state 20, otherwise 10. loadDownloadableOnly selects
        // delivery state 27, otherwise 0. Both values go unchanged into the paged query.
        int state = (showDownloaded) ? 20 : 10;
        int deliveryState = ((loadDownloadableOnly)
                ? 27
                : 0);
        // Worked values: limit 0 becomes 1000, 50 stays 50, 5000 is capped to 1000, and -1 fails
        // in boundedLimit before any query runs.
        int boundedLimit = boundedLimit(limit);

        // Always reads page 0 sorted by id descending, so the limit keeps the newest shares; this
        // endpoint offers no way to page further.
        List<DRAVANIXMail> mailList = createMailListRecipient(deliveryManager.
                findPageOfDeliverySharesByStateAndDeliveryStateForLoggedInUser(
                        0, boundedLimit, "id", "desc", state, deliveryState))
                .stream().map(DRAVANIXMail.class::cast).toList();

        return new MailRESTListWrapper(mailList);
    }

    /**
     * Returns the given mail.
     *
     * @param uuid the uuid of the mail
     * @return the given mail
     */
    @Transactional(rollbackFor = Exception.class)
    @GetMapping(value = "/{mailUuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_RECEIVER', 'ROLE_SENDER') " +
            "AND (@authz.checkParam(#uuid, 'ownerAccessExistingSharePermissionChecker') " +
            "OR @authz.checkParam(#uuid, 'accessDeliveryOfDeliverySharePermissionChecker') " +
            "OR @authz.checkParam(#uuid, 'accessNodeGloballyAvailablePermissionChecker'))")
    public DRAVANIXMailWrapper getMail(@PathVariable("mailUuid") String uuid) throws MailAccessDeniedException {
        // A missing share ends in NullPointerException, with its message built lazily by the
        // supplier, so null never reaches createMail.
        val deliveryShare = Objects.requireNonNull(
                findDeliveryShareByUuid.findDeliveryShareByUuid(uuid),
                () -> "Mail [" + uuid + "] does not exist");

        // The caller's own delivery is looked up first. If it is missing, createMail falls back to
        // the delivery the caller sent; if that is missing too, it audits the denial and throws
        // MailAccessDeniedException.
        return new MailRESTWrapper(createMail(deliveryShare));
    }

    /**
     * Gets the mail of a delivery by id
     *
     * @param uuid id of the delivery
     * @return the mail of the delivery
     */
    @Transactional
    @GetMapping(value = "/delivery/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("@mailApiAuthorizationService.hasUserAccessToMail(authentication, #uuid)")
    public MailRESTWrapper getMailByDeliveryUuid(@Param("uuid") @PathVariable String uuid) {
        // The lookup goes through the no-cycle manager, and a delivery that cannot be found turns
        // into IllegalArgumentException naming the uuid.
        val delivery = deliveryNoCycleManager.findDeliveryByUuid(uuid);
        if (delivery == null) {
            throw new IllegalArgumentException("No delivery could be found for given uuid [%s]!".formatted(uuid));
        }
        // Both branches build the mail from the share that holds this delivery, together with the
        // delivery itself. The level-0 branch is taken only when that share exists and has
        // security level 0.
        val level1MailRestWrapper = fromLevel1Delivery(delivery);
        val mail = level1MailRestWrapper.orElseGet(() -> new MailRESTWrapper(createSneakyMail(
                this.findDeliveryShareByDelivery.findDeliveryShareByDelivery(uuid), delivery)));
        // Access is recorded only after the mail was built, so a failed mapping records nothing.
        // Without a logged-in user, no access is recorded at all.
        IUser loggedInUser = this.findLoggedInUserService.findLoggedInUser();
        if (loggedInUser != null) {
            deliveryAccessed.deliveryAccessed(delivery, loggedInUser);
        }
        return mail;
    }

    /**
     * Registers an anonymous download of a delivery share for the given e-mail address.
     * Recipients whose e-mail domain belongs to a trust network get the trust network URL instead.
     */
    @PostMapping("/registerAnonymousDownload")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public ResponseEntity<?> registerDownloadByDelivery(@Validated @RequestBody RegisterMailRESTWrapper registerMailRESTWrapper) {
        // Only a value that DeliveryShareId.from can parse is accepted; anything else fails with
        // IllegalArgumentException. The parsed id is turned back into a string for the download
        // service.
        val deliveryShareId = DeliveryShareId.from(registerMailRESTWrapper.getRegisterMail().getUuid())
                .getOrElseThrow(() -> new IllegalArgumentException("Not a valid delivery share uuid")).getId().toString();
        val recipientMail = registerMailRESTWrapper.getRegisterMail().getMail();

        // Checked with the Apache Commons EmailValidator. The error message carries only the
        // anonymized address, so the raw input is not echoed back.
        if (!EmailValidator.getInstance().isValid(recipientMail)) {
            throw new IllegalArgumentException("Not a valid email address [" +
                    LogMaskingUtil.anonymizeEmail(recipientMail) + "]");
        }

        // Trust network recipients are answered here with the trust network URL and never reach
        // registerDownloadService.
        val responseIfExternalRecipient = getRedirectResponseIfExternalRecipient(recipientMail);
        if (responseIfExternalRecipient != null) {
            return responseIfExternalRecipient;
        }

        // An empty result is answered with 202 Accepted and signupProofSent true. A present result
        // is answered with 200 and the delivery wrapped in DeliveryRESTWrapper.
        val deliveryRESTWrapper = registerDownloadService.registerDownloadByDelivery(deliveryShareId, recipientMail);

        return deliveryRESTWrapper.isEmpty() ? ResponseEntity.accepted().body(Map.of("signupProofSent", true)) :
                ResponseEntity.ok(new DeliveryRESTWrapper(deliveryRESTWrapper::get));
    }

    private ResponseEntity<Map<String, URL>> getRedirectResponseIfExternalRecipient(String recipientMail) {
        // Returns null for recipients outside any trust network, which tells the caller to go on
        // with normal registration. Otherwise it returns a 200 response whose body maps
        // trustNetwork-uri to the looked-up URL; an empty lookup logs a warning with the
        // anonymized address.
        return isTrustNetworkRecipient(recipientMail)
                ? ResponseEntity.ok(Map.of("trustNetwork-uri",
                Objects.requireNonNull(isEmailDomainInTrustNetwork
                        .getTrustNetworkUrlForEmailDomain(recipientMail).orElseGet(() -> {
                            log.warn("No trust network URL found for recipient: {}",
                                    LogMaskingUtil.anonymizeEmail(recipientMail));
                            return null;
                        }))))
                : null;
    }

    private boolean isTrustNetworkRecipient(String recipientMail) {
        return this.isEmailDomainInTrustNetwork.isEmailDomainInTrustNetwork(recipientMail);
    }

    /**
     * Converts given delivery to mail if it was sent with security level 1
     *
     * @param delivery the delivery to convert to a mail
     * @return optional mail, empty no conversion is possible
     */
    private Optional<MailRESTWrapper> fromLevel1Delivery(@NonNull IDelivery delivery) {
        // Only a found share with security level 0 is converted. A null share or any other level
        // returns empty, and the caller then builds the mail its own way.
        IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(delivery.getUuid());
        if (deliveryShare != null && deliveryShare.getSecurityLevel() == 0) {
            return Optional.of(new MailRESTWrapper(createSneakyMail(deliveryShare, delivery)));
        }
        return Optional.empty();
    }

    /**
     * Resolves the logged-in user's delivery in the share. The result may be null, and the
     * two-argument createMail handles that case.
     */
    private MailREST createMail(IDeliveryShare deliveryShare) throws MailAccessDeniedException {
        IDelivery delivery = deliveryManager.findDeliveryFromShareByLoggedInUser(deliveryShare.getUuid());
        return createMail(deliveryShare, delivery);
    }

    private MailREST createSneakyMail(IDeliveryShare deliveryShare) {
        try {
            // Same lookup as createMail(share); the result, possibly null, goes to the
            // two-argument createSneakyMail.
            final IDelivery delivery = deliveryManager.findDeliveryFromShareByLoggedInUser(deliveryShare.getUuid());
            return createSneakyMail(deliveryShare, delivery);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Builds list views for a page of shares using batched lookups. Total sizes, original
     * recipients and sender addresses are each fetched once for all shares and then read per share
     * from maps.
     */
    private List<MailREST> createMailListRecipient(List<IDeliveryShare> deliveryShares) {
        // Total sizes are read back with share.getShareId(), while the other two maps are keyed
        // and read with share.getId().
        Map<Long, Long> totalSizes = shareManager.findTotalSizeOfShares(
                deliveryShares.stream()
                        .map(com.dravanix.model.IShare.class::cast)
                        .toList());
        List<Long> deliveryShareIds = deliveryShares.stream()
                .map(IDeliveryShare::getId)
                .toList();
        Map<Long, List<String>> originalRecipientsByShareId = findOriginalRecipientsByDeliveryShares(deliveryShareIds);
        // The logged-in user is both the recipient for the sender lookup and the identity compared
        // with each share's owner below.
        val recipient = findLoggedInUser.findLoggedInUser();
        Map<Long, String> senderAddressesByShareId = findSenderAddressesByDeliveryShares(deliveryShareIds, recipient);

        return deliveryShares.stream()
                .map(share -> {
                    MailREST mail = getAssembler().map(share, MailREST.class);
                    // In list views the disclaimer requirement is derived from the mail subject,
                    // whereas the single-mail view asks the download manager with the delivery.
                    mail.setDisclaimerAcceptanceRequired(downloadManager.isDisclaimerHandlingRequired(mail.getSubject()));
                    mail.setTotalSize(totalSizes.get(share.getShareId()));
                    // A sender address found for this recipient replaces the from value mapped by
                    // the assembler; shares without such an address keep the mapped value.
                    String effectiveSender = senderAddressesByShareId.get(share.getId());
                    if (effectiveSender != null) {
                        mail.setFrom(effectiveSender);
                    }
                    // Owners see every delivery recipient of the share as BCC, skipping deliveries
                    // without a recipient. Everyone else, including users of shares without an
                    // owner, sees only their own address.
                    if (share.getOwner() != null && recipient.getUuid().equals(share.getOwner().getShareMember().getUuid())) {
                        mail.setBccRecipients(share.getDeliveries().stream()
                                .map(IDelivery::getRecipient)
                                .filter(Objects::nonNull)
                                .map(ITransferEndpoint::getAddress)
                                .toList());
                    } else {
                        mail.setBccRecipients(List.of(recipient.getAddress()));
                    }
                    // An empty map gives every mail an empty list. With a non-empty map, a share
                    // that has no entry in it gets null from get.
                    if (originalRecipientsByShareId.isEmpty()) { // forwarding disabled or not allowed for the user
                        mail.setOriginalRecipients(List.of());
                    } else {
                        mail.setOriginalRecipients(originalRecipientsByShareId.get(share.getId()));
                    }
                    return mail;
                })
                .toList();
    }

    private MailREST createSneakyMail(IDeliveryShare deliveryShare, IDelivery delivery) {
        try {
            return createMail(deliveryShare, delivery);
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Builds the single-mail view for the logged-in user. A null delivery leads to a lookup of the
     * delivery the user sent in this share, and only then is access refused.
     */
    private MailREST createMail(IDeliveryShare deliveryShare, IDelivery delivery) throws MailAccessDeniedException {
        MailREST mail = getAssembler().map(deliveryShare, MailREST.class);
        val recipient = findLoggedInUser.findLoggedInUser();

        if (delivery != null) {
            // The disclaimer requirement is computed only for a delivery passed in. A delivery
            // found through the sender fallback leaves the value mapped by the assembler.
            mail.setDisclaimerAcceptanceRequired(downloadManager.isDisclaimerAcceptanceRequired(delivery));
        } else {
            delivery = deliveryManager.findDeliveryByDeliveryShareUuidAndSender(
                    deliveryShare.getUuid(), recipient);
            if (delivery == null) {
                // The denial is audited with NOT_PARTICIPANT before the throw; the exception
                // carries the anonymized address and the user uuid.
                auditDeliveryAccessDenied.accessDenied(deliveryShare.getUuid(), deliveryShare.getSecurityLevel(), recipient.getAddress(), DeliveryAccessDenialReason.NOT_PARTICIPANT);
                throw new MailAccessDeniedException(
                        LogMaskingUtil.anonymizeEmail(recipient.getAddress()),
                        "The Logged in User " + recipient.getUuid() + " does not have permission to access this Mail");
            }
        }

        // State and sender come from the delivery rather than the share, and from is overwritten
        // only when getOriginatorOrSender returns a value.
        mail.setState(delivery.getState());
        ISender originatorOrSender = delivery.getOriginatorOrSender();
        if (originatorOrSender != null) {
            mail.setFrom(originatorOrSender.getAddress());
        }
        // Same BCC rule as createMailListRecipient: the share owner sees all delivery recipients,
        // and any other user sees only their own address.
        if (deliveryShare.getOwner() != null && recipient.getUuid().equals(deliveryShare.getOwner().getShareMember().getUuid())) {
            mail.setBccRecipients(deliveryShare.getDeliveries().stream()
                    .map(IDelivery::getRecipient)
                    .filter(Objects::nonNull)
                    .map(ITransferEndpoint::getAddress)
                    .toList());
        } else {
            mail.setBccRecipients(List.of(recipient.getAddress()));
        }
        // Size and original recipients are fetched for this single share here, unlike the batched
        // lookups of the list path.
        mail.setTotalSize(shareManager.findTotalSizeOfShare(deliveryShare));
        mail.setOriginalRecipients(findOriginalRecipientsByDeliveryShare(deliveryShare));
        return mail;
    }

    /**
     * Original recipients are loaded only if the forwarding bean exists and the currently
     * authenticated user passes isAllowedForUser; if either check fails, the result is empty.
     */
    private List<String> findOriginalRecipientsByDeliveryShare(IDeliveryShare deliveryShare) {
        if (inboxForwardingIfAllowedOptional.isPresent()) {
            final InboxForwardingIfAllowed isInboxForwardingAllowed = inboxForwardingIfAllowedOptional.get();
            if (findCurrentlyAuthenticatedService.findCurrentlyAuthenticated()
                    .filter(isInboxForwardingAllowed::isAllowedForUser)
                    .isPresent()) {
                return deliveryShareRepository.findOriginalRecipientsByDeliveryShareId(deliveryShare.getUuid());
            }
        }
        // Empty list indicates forwarding disabled or unauthenticated user.
        return List.of();
    }

    /**
     * Batched counterpart of the single-share lookup: projection rows are grouped by delivery
     * share id into address lists. For example, rows (7, a), (7, b), (9, c) give {7=[a, b],
     * 9=[c]}; shares without rows are absent from the map.
     */
    private Map<Long, List<String>> findOriginalRecipientsByDeliveryShares(List<Long> deliveryShareIds) {
        if (inboxForwardingIfAllowedOptional.isPresent()) {
            final InboxForwardingIfAllowed isInboxForwardingAllowed = inboxForwardingIfAllowedOptional.get();
            if (findCurrentlyAuthenticatedService.findCurrentlyAuthenticated()
                    .filter(isInboxForwardingAllowed::isAllowedForUser)
                    .isPresent()) {
                return deliveryShareRepository.findOriginalRecipientsByDeliveryShareIds(deliveryShareIds).stream()
                        .collect(Collectors.groupingBy(DeliveryShareRecipientProjection::getDeliveryShareId,
                                Collectors.mapping(DeliveryShareRecipientProjection::getAddress, Collectors.toList())));
            }
        }
        // Empty map indicates forwarding disabled or unauthenticated user.
        return Map.of();
    }

    /**
     * An empty id list or a missing recipient skips the query. Rows without an address are
     * dropped, and when a share yields several addresses the first row wins; for example, (7, x),
     * (7, y) gives {7=x}.
     */
    private Map<Long, String> findSenderAddressesByDeliveryShares(List<Long> deliveryShareIds, IUser recipient) {
        if (deliveryShareIds.isEmpty() || recipient == null) {
            return Map.of();
        }
        return deliveryShareRepository.findSenderAddressesByDeliveryShareIdsAndRecipientAddress(
                        deliveryShareIds, recipient.getAddress()).stream()
                .filter(projection -> projection.getAddress() != null)
                .collect(Collectors.toMap(DeliveryShareSenderProjection::getDeliveryShareId,
                        DeliveryShareSenderProjection::getAddress, (existing, replacement) -> existing));
    }


    /**
     * Returns the outbox mails of the currently logged in user.
     * The list is truncated to the number of the newest mails given by {@code limit}
     * (a limit of {@code 0} means {@link #MAX_MAIL_LIST_LIMIT}).
     *
     * @param limit              maximum number of newest mails to return, must be {@code >= 0}
     * @param loadDownloadableOnly {@code true} to return only downloadable mails
     * @return the list of outbox mails of the currently logged in user
     */
    @Transactional(readOnly = true)
    @GetMapping("/outbox")
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    public DRAVANIXMailListWrapper getOutboxMails(
            @RequestParam(required = false, defaultValue = "0") int limit,
            @RequestParam(required = false, defaultValue = "true") boolean loadDownloadableOnly) {
        // The outbox always filters on delivery state 45, and loadDownloadableOnly is passed to
        // the manager as a flag rather than turned into a state.
        final int deliveryState = 45;
        int boundedLimit = boundedLimit(limit);

        // Page 0 sorted by id descending keeps the newest owned shares. Each share is mapped
        // through createSneakyMail, so the sender-delivery fallback in createMail applies to the
        // owner's own shares.
        final List<DRAVANIXMail> outboxMails = deliveryManager
                .findPageOfDeliverySharesOwnedByLoggedInUser(0, boundedLimit, "id", "desc", deliveryState,
                        loadDownloadableOnly)
                .stream().map(this::createSneakyMail).map(DRAVANIXMail.class::cast)
                .toList();

        return new MailRESTListWrapper(outboxMails);
    }

    /**
     * Maps a client-provided limit to the effective limit: {@code 0} (the default) requests the
     * maximum allowed value, and any other value is capped at {@link #MAX_MAIL_LIST_LIMIT}.
     *
     * @param limit the client-provided limit, must be {@code >= 0}
     * @return the effective limit, in {@code [1, MAX_MAIL_LIST_LIMIT]}
     */
    private static int boundedLimit(int limit) {
        // Negative limits are rejected rather than clamped, so the inbox and outbox endpoints fail
        // with IllegalArgumentException for them.
        if (limit < 0) {
            throw new IllegalArgumentException("The limit must not be negative");
        }
        return (limit == 0) ? MAX_MAIL_LIST_LIMIT : Math.min(limit, MAX_MAIL_LIST_LIMIT);
    }

    /**
     * Returns the recipients that securityManager reports as requiring TFA for the share,
     * converted by DarRecipientResponse.from; only senders passing
     * ownerAccessExistingSharePermissionChecker get through.
     */
    @ResponseBody
    @PreAuthorize("hasAuthority('ROLE_SENDER') " +
            "AND (@authz.checkParam(#uuid, 'ownerAccessExistingSharePermissionChecker'))")
    @GetMapping(value = "/{mailUuid}/tfarecipients", produces = MediaType.APPLICATION_JSON_VALUE)
    public DarRecipientResponse getRecipientsWhoRequireTfaForMail(@PathVariable("mailUuid") String uuid) {
        return DarRecipientResponse.from(securityManager.findRecipientsWhoRequireTfaForDeliveryShare(uuid));
    }

    /**
     * Adds the forward validator to the binder for the attribute named mailForwardRESTWrapper, so
     * Validated on the forward bodies also runs this validator.
     */
    @InitBinder("mailForwardRESTWrapper")
    protected void initBinderMailForwardRESTWrapper(WebDataBinder dataBinder) {
        dataBinder.addValidators(mailForwardRESTWrapperValidator);
    }

    /**
     * Creates and registers a new mail {@link MailRESTWrapper#getMail()}. Depending on {@link DRAVANIXMail#getType()} the
     * {@link IDeliveryShare} is registered via different services
     * <ul>
     *   <li>{@link DRAVANIXMail.MailType#SECUFORM} - {@link RestDeliveryManager#createDelivery} for the given SecuForm</li>
     *   <li>{@link DRAVANIXMail.MailType#SUBMITBOX} - {@link ISubmitManager#createSubmitShare} and {@link IDeliveryManager#registerSubmitBoxDeliveries}</li>
     *   <li>any other type - {@link RestDeliveryManager#createDelivery}</li>
     * </ul>
     *
     * @param mailRESTWrapper the {@link DRAVANIXMail} data structure to be registered
     */
    @PreAuthorize("(hasAnyAuthority('ROLE_SENDER', 'ROLE_SUBMITTER') AND @authz.checkParam(#mailRESTWrapper, " +
            "'isNoneSubmitBoxSecuFormSubmittingSessionPermissionChecker')) " +
            "OR (@authz.checkParam(#mailRESTWrapper, 'isSecuFormFromSubmittingSessionPermissionChecker') OR @authz.checkParam(#mailRESTWrapper, " +
            "'isSubmitBoxSecuFormSubmittingSessionPermissionChecker'))")
    @Transactional(rollbackFor = Exception.class)
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    public DRAVANIXMailWrapper registerMail(@RequestBody @Validated MailRESTWrapper mailRESTWrapper) throws Exception {
        final DRAVANIXMail mail = mailRESTWrapper.getMail();

        // Expiration defaults to the informer's maximum days for an empty Optional. A client
        // period in milliseconds replaces it after millisToDays and a cast to int, and no
        // comparison against that maximum is made here.
        Long expirationPeriod = mail.getExpirationPeriod();
        int expirationDays = shareExpirationInformer.getMaxExpirationTimeInDays(Optional.empty());

        if (expirationPeriod != null) {
            expirationDays = (int) DateTimeUtil.millisToDays(expirationPeriod);
        }

        IDeliveryShare share;

        DRAVANIXMail.MailType type = mail.getType();
        // A missing type is rejected before the switch, because switching on a null enum would
        // throw NullPointerException.
        Assert.notNull(type, "Mail type must not be null!");

        switch (type) {
            case SUBMITBOX -> {
                log.debug("Handling submitBox delivery");
                // Submit box: a submit share is created from the SecuForm identifier, and its
                // deliveries are registered with the body. Subject, recipients and password from
                // the request are not used in this branch.
                String uuid = submitManager.createSubmitShare(mail.getSecuFormIdentifier());
                share = deliveryManager.registerSubmitBoxDeliveries(uuid, mail.getBody());
            }
            case SECUFORM -> {
                log.debug("Handling secuform delivery");
                ISecuForm secuForm = secuFormManager.getSecuFormByUuid(mail.getSecuFormIdentifier());
                // Missing forms, inactive forms and submit-box templates are all refused with the
                // same AccessDeniedException.
                if (secuForm == null || !secuForm.isActive() || secuForm.isSubmitBoxTemplate()) {
                    throw new AccessDeniedException("SecuForm is not available for submission");
                }

                // Forms limited to authenticated senders refuse both a missing user and an
                // anonymous one.
                if (secuForm.isOnlyAuthenticatedSender()) {
                    val user = findLoggedInUser.findLoggedInUser();
                    if (user == null || SecurityUtil.isAnonymousUser(user)) {
                        throw new AccessDeniedException("SecuForm requires an authenticated sender");
                    }
                }

                // Recipients and subject are checked against the form before any share is created,
                // so a refused request never reaches createDelivery.
                String recipients = ensureValidSecuFormRecipients(secuForm, mail);
                String subject = ensureValidSecuFormSubject(secuForm, mail);

                // The password is parsed against the dravanix.delivery.lvl1.password.policy.regex
                // pattern from configuration, and an invalid password aborts the request with
                // IllegalArgumentException.
                PlaintextPassword password = PlaintextPassword.from(mail.getPassword(),
                        this.loadDeliveryLvl1PasswordPolicyRegex()).getOrElseThrow(
                        () -> new IllegalArgumentException("The password is not valid"));
                // The security level comes from the form rather than from the request, and the
                // flag passed here is true, where the default branch passes false.
                share = restDeliveryManager.createDelivery(
                        subject,
                        mail.getBody(),
                        secuForm.getSecurityLevel(),
                        recipients,
                        expirationDays,
                        true,
                        password);
                ((SecuFormShare) share).setSecuForm(secuForm);
                // Submitter addresses are filtered and capped before they are stored, and the
                // share is saved explicitly after the form and submitters are set.
                List<String> submitterEmails = mailRESTWrapper.getMail().getSubmitterEmails();
                ((SecuFormShare) share).setSubmitter(retrieveValidSubmitterEmails(submitterEmails));
                deliveryShareRepository.save((SecuFormShare) share);
            }
            default -> {
                // BCC recipients are joined with ";". Unlike in the SecuForm branch, subject and
                // security level are taken straight from the request.
                String bccRecipients = StringUtil.convertListToString(mail.getBccRecipients(), ";");
                PlaintextPassword password = PlaintextPassword.from(mail.getPassword(),
                        this.loadDeliveryLvl1PasswordPolicyRegex()).getOrElseThrow(
                        () -> new IllegalArgumentException("The password is not valid"));
                share = restDeliveryManager.createDelivery(mail.getSubject(), mail.getBody(),
                        mail.getSecurityLevel(), bccRecipients, expirationDays, false, password);
            }
        }

        // wrap it in mail rest and return to caller
        MailREST mailREST;
        MailRESTWrapper mailRESTResponse = new MailRESTWrapper();
        // A null share yields a response that carries only an ErrorREST. Otherwise the response
        // carries the mapped share with its total size.
        if (share != null) {
            mailREST = getAssembler().map(share, MailREST.class);
            mailREST.setTotalSize(deliveryManager.getTotalSizeOfDeliveryShare(share));
            // The SecuForm identifier from the request is copied onto the response for every mail
            // type.
            mailREST.setSecuFormIdentifier(mail.getSecuFormIdentifier());
            mailRESTResponse.setMail(mailREST);
        } else {
            // no share could be created
            ErrorREST errorREST = new ErrorREST();
            errorREST.setMessage("SecuForm delivery can not be send, the requested secuform does not exist");
            mailRESTResponse.setError(errorREST);
        }
        return mailRESTResponse;
    }

    private List<String> retrieveValidSubmitterEmails(List<String> submitterEmails) {
        // A null list counts as empty. For example, 120 valid addresses keep the first 100, and 3
        // addresses with 1 invalid keep 2; both cases log the warning because the sizes differ.
        final List<String> emails = Optional.ofNullable(submitterEmails).orElse(List.of());
        final var validEmails = emails.stream()
                .filter(email -> EmailValidator.getInstance().isValid(email))
                .limit(MAX_NUMBER_OF_SUBMITTERS)
                .toList();
        if (validEmails.size() != emails.size()) {
            log.warn("Too many submitters and/or not-valid emails, restricting to maximal number ({}) and/or valid ones",
                    MAX_NUMBER_OF_SUBMITTERS);
        }
        return validEmails;
    }


    private String ensureValidSecuFormRecipients(ISecuForm secuForm, DRAVANIXMail mail) {
        // A null BCC list counts as empty. Any address rejected by isValidRecipient refuses the
        // whole request, and the logged count is of distinct rejected addresses.
        final List<String> recipients = Optional.ofNullable(mail.getBccRecipients()).orElse(List.of());
        final Set<String> forbiddenRecipients = recipients.stream().filter(Predicate.not(secuForm::isValidRecipient)).collect(Collectors.toSet());
        if (!forbiddenRecipients.isEmpty()) {
            log.error("Received #{} invalid recipient(s) from client for SecuForm with uuid [{}]!",
                    forbiddenRecipients.size(), secuForm.getUuid());
            throw new AccessDeniedException("Received invalid recipients for SecuForm!");
        }
        ensureMandatorySecuFormRecipientsPresent(secuForm, recipients);
        // Returns the checked addresses joined with ";", in the order the client sent them.
        return String.join(";", recipients);
    }

    private void ensureMandatorySecuFormRecipientsPresent(ISecuForm secuForm, List<String> recipients) {
        final Set<String> normalizedRecipients = recipients.stream().filter(Objects::nonNull).map(recipient -> recipient.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        // Counts form recipients whose user e-mail is absent from the request; a single missing
        // one is enough to refuse.
        final long missingMandatoryRecipients = secuForm.getSecuFormRecipients().stream()
                .map(ISecuFormRecipient::getUser)
                .filter(Objects::nonNull)
                .map(IUser::getEmail)
                .filter(email -> !normalizedRecipients.contains(email.toLowerCase(Locale.ROOT)))
                .count();
        if (missingMandatoryRecipients > 0) {
            log.error("Missing #{} mandatory recipient(s) from client for SecuForm with uuid [{}]!",
                    missingMandatoryRecipients, secuForm.getUuid());
            throw new AccessDeniedException("Missing mandatory recipients for SecuForm!");
        }
    }


    private String ensureValidSecuFormSubject(ISecuForm secuForm, DRAVANIXMail mail) {
        final String subject = mail.getSubject();
        // A subject refused by isValidSubject refuses the whole request; an accepted subject is
        // returned unchanged.
        if (!secuForm.isValidSubject(subject)) {
            log.error("Received invalid subject from client for SecuForm with uuid [{}]!",
                    secuForm.getUuid());
            throw new AccessDeniedException("Received invalid subject for SecuForm!");
        }
        return subject;
    }

    /**
     * See {@link #send(String, boolean, boolean, HttpServletRequest)} for details.
     *
     * @param mailUuid                                        identifier of the delivery share to send
     * @param suppressServerNotification                      whether to suppress the server notification after sending the mail
     * @param rejectDeliveriesWithoutAttachmentWhenDisallowed whether to reject deliveries
     *                                                        without attachments (by failing with an exception)
     * @return mail wrapper
     * @throws Exception in case of errors
     */
    protected DRAVANIXMailWrapper send(String mailUuid, boolean suppressServerNotification,
                                    boolean rejectDeliveriesWithoutAttachmentWhenDisallowed) throws Exception {
        // Passing no request means the four-argument send skips the submit-box language step.
        return send(mailUuid, suppressServerNotification, rejectDeliveriesWithoutAttachmentWhenDisallowed, null);
    }

    /**
     * Sends the delivery share identified by the given UUID. The pending uploads of the files attached
     * to the share are committed before.
     *
     * @param mailUuid                                        identifier of the delivery share to send
     * @param suppressServerNotification                      whether to suppress the server notification after sending the mail
     * @param rejectDeliveriesWithoutAttachmentWhenDisallowed whether to reject deliveries
     *                                                        without attachments (by failing with an exception)
     * @param request                                         optional request (only available for calls by user), used to find current language for user
     * @return mail wrapper
     * @throws Exception in case of errors
     */
    protected DRAVANIXMailWrapper send(String mailUuid, boolean suppressServerNotification,
                                    boolean rejectDeliveriesWithoutAttachmentWhenDisallowed,
                                    @Nullable HttpServletRequest request) throws Exception {
        // get the mail
        IDeliveryShare share = Objects.requireNonNull(findDeliveryShareByUuid.findDeliveryShareByUuid(mailUuid),
                () -> "Mail [" + mailUuid + "] does not exist");

        // commit the pending upload tickets of the share
        commitUploadTickets(share.getUuid());

        // deliveries without files are only rejected if requested and disallowed by configuration
        boolean hasAttachments = !findChildren.findChildren(share.getUuid()).isEmpty();

        // Rejection needs all three: the caller asked for it, the share has no children, and
        // dravanix.delivery.allow.no.files is false. The /send endpoint always passes false, so only
        // the Outlook path can reject.
        if (rejectDeliveriesWithoutAttachmentWhenDisallowed &&
                !hasAttachments &&
                !isAllowDeliveriesWithoutFiles()) {
            throw new DeliveriesWithoutFilesDisallowedException("Creating deliveries without attachments is disabled by configuration.");
        }

        // make sure that there is a logged in user to create delivery with
        IUser sender = findLoggedInUser.findLoggedInUser();
        // This check runs after the uploads were committed. A failure here rolls back the calling
        // endpoint's transaction, since both endpoints declare rollbackFor Exception.
        Assert.notNull(sender, "User must be logged in to perform send!");

        // Assign submit box users language
        if (share instanceof SubmitShare && request != null && sender.hasNotLoggedInYet()) {
            // The language is taken from the request only for submit shares whose sender has not
            // logged in yet, so existing users keep their setting.
            String isoLangCode = languageCodeExtractor.getIso6391LanguageCodeByRequest(request);
            securityManager.setLanguageOnUser(sender, isoLangCode);
        }

        // send the mail, and confirm a submission to the one who submitted it
        Set<IDelivery> deliveries = deliveryManager.deliver(mailUuid, suppressServerNotification);
        confirmSubmission(share, deliveries);

        // fetch owner delivery
        IDelivery deliveryForSender = deliveryManager.findDeliveryByDeliveryShareUuidAndSender(mailUuid,
                deliveryManager.resolveDeliverySender(share));

        // The response is mapped after delivering, and the owner delivery uuid is set only when a
        // delivery for the resolved sender exists.
        MailREST mail = getAssembler().map(share, MailREST.class);
        if (deliveryForSender != null) {
            mail.setOwnerDeliveryUuid(deliveryForSender.getUuid());
        }
        mail.setTotalSize(deliveryManager.getTotalSizeOfDeliveryShare(share));
        return new MailRESTWrapper(mail);
    }

    /**
     * A submit share is confirmed to the sender of its submit ticket (with the delivery to the box
     * owner), a SecuForm share to each of its submitters; other shares need no confirmation.
     */
    private void confirmSubmission(IDeliveryShare share, Set<IDelivery> deliveries) {
        if (share instanceof SubmitShare) {
            ISubmitTicket ticket = (ISubmitTicket) uploadTicketRepository.findFirstByTargetFolderUuid(share.getUuid());
            deliveries.stream().findFirst().ifPresent(delivery -> confirmSubmitboxSubmissionService.confirmSubmitboxSubmission(delivery, ticket));
        } else if (share instanceof SecuFormShare secuFormShare) {
            secuFormShare.getSubmitter().forEach(submitter ->
                    notifyAboutSecuFormSubmitterConfirmationService.notifyAboutSecuFormSubmitterConfirmation(secuFormShare, submitter));
        }
    }

    /**
     * Commits the uploads of all unfinished upload tickets of the given target folder node.
     * Submit tickets without an attached file are moved to the file-attached state first.
     *
     * @param targetFolderUuid uuid of the target folder of the tickets
     * @throws TransferException if committing an upload fails
     */
    private void commitUploadTickets(String targetFolderUuid) throws TransferException {
        // get all unfinished upload tickets of the node that has been created for sending the mail
        var uploadTickets = uploadTicketRepository.findAllByTargetFolderUuidAndStateLessThan(
                targetFolderUuid, 30);

        // commit the upload of every ticket
        for (IUploadTicket uploadTicket : uploadTickets) {
            // Only submit tickets below state 8 are raised to 8; every ticket, raised or not, is
            // then committed.
            if (uploadTicket instanceof SubmitTicket submitTicket && submitTicket.getState() < 8) {
                // this is an upload ticket to which a submitter has not attached a file during submit procedure
                submitTicket.setState(8);
            }
            // A TransferException from any commit ends the loop and leaves later tickets
            // uncommitted. Both send endpoints declare noRollbackFor TransferException, so changes
            // made before it are still committed.
            uploadManager.commitUpload(uploadTicket.getUuid());
        }
    }

    /**
     * Sends the given mail.
     *
     * @param mailUuid                   the uuid of the mail to send
     * @param suppressServerNotification whether to suppress the server notification after sending the share
     * @param request                    the request, used to find the current language for submit box users
     * @return the mail response
     * @throws Exception exception
     */
    @Transactional(rollbackFor = Exception.class, noRollbackFor = TransferException.class)
    @PostMapping(value = "/{mailUuid}/send", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("(hasAuthority('ROLE_SENDER') AND @authz.checkParam(#mailUuid, 'ownerAccessExistingSharePermissionChecker')) " +
            "OR (hasAuthority('ROLE_SUBMITTER') AND @authz.checkParam(#mailUuid, 'accessSubmitSharePermissionChecker')) " +
            "OR (@authz.checkParam(#mailUuid, 'isShareForSecuFormFromSubmittingSessionPermissionChecker') OR " +
            "@authz.checkParam(#mailUuid, 'isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
    public DRAVANIXMailWrapper sendMail(@PathVariable String mailUuid,
                                     @RequestParam(value = "suppressNotification", required = false, defaultValue = "false") boolean suppressServerNotification,
                                     HttpServletRequest request) throws Exception {
        // Never rejects deliveries without files, because the reject flag is false, and passes the
        // request on for the submit-box language step.
        return send(mailUuid, suppressServerNotification, false, request);
    }

    /**
     * Outlook-aware send endpoint: notification suppression comes from the JSON body, and
     * deliveries without files can only be rejected here, for Outlook add-in clients. No request
     * is passed on, so no language is set.
     */
    @Transactional(rollbackFor = Exception.class, noRollbackFor = TransferException.class)
    @PostMapping(value = "/{mailUuid}/sendMail", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize(" (hasAuthority('ROLE_SENDER') AND @authz.checkParam(#mailUuid, 'ownerAccessExistingSharePermissionChecker')) "
            + "OR (hasAuthority('ROLE_SUBMITTER') AND @authz.checkParam(#mailUuid, 'accessSubmitSharePermissionChecker'))")
    public DRAVANIXMailWrapper sendMail(@PathVariable String mailUuid, @RequestBody MailSendRESTWrapper mailSendRESTWrapper,
                                     @RequestHeader("User-Agent") String userAgent) throws Exception { // NOSONAR
        final boolean isNotificationSuppressed = mailSendRESTWrapper.getMailSend().isSuppressNotification();

        // deliveries without files are only rejected for Outlook add-ins
        // of at least the configured version
        boolean isVersionDisabled = false;
        try {
            if (WebuiTools.isOutlookAddIn(userAgent)) {
                String outlookVersion = OutlookUtil.extractOTLVersion(userAgent);

                // Rejection is turned on when OutlookUtil.cmpVersions, given the configured
                // version first and the client version second, returns zero or less.
                isVersionDisabled = OutlookUtil.cmpVersions(getAllowDeliveriesWithoutFilesOutlookVersion(), outlookVersion) <= 0;
            }
        } catch (Exception e) {
            // version could not be determined, deliveries without files are not rejected
        }

        return send(mailUuid, isNotificationSuppressed, isVersionDisabled);
    }

    @Autowired
    public void setAuditDeliveryAccessDenied(AuditDeliveryAccessDenied auditDeliveryAccessDenied) {
        this.auditDeliveryAccessDenied = auditDeliveryAccessDenied;
    }

    @Autowired
    public void setConfirmSubmitboxSubmissionService(ConfirmSubmitboxSubmissionService confirmSubmitboxSubmissionService) {
        this.confirmSubmitboxSubmissionService = confirmSubmitboxSubmissionService;
    }

    @Autowired
    public void setNotifyAboutSecuFormSubmitterConfirmationService(
            NotifyAboutSecuFormSubmitterConfirmationService notifyAboutSecuFormSubmitterConfirmationService) {
        this.notifyAboutSecuFormSubmitterConfirmationService = notifyAboutSecuFormSubmitterConfirmationService;
    }

    @Autowired
    public void setFindLoggedInUserService(FindLoggedInUserService findLoggedInUserService) {
        this.findLoggedInUserService = findLoggedInUserService;
    }

    /**
     * Whether sending deliveries without files is allowed by configuration.
     *
     * @return true, if deliveries without files are allowed
     */
    public boolean isAllowDeliveriesWithoutFiles() {
        // Returns a primitive; send consults it only when rejection was requested and the share
        // has no children.
        return this.loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.allow.no.files");
    }

    private String loadDeliveryLvl1PasswordPolicyRegex() {
        return this.loadConfigService.loadValueString("dravanix.delivery.lvl1.password.policy.regex");
    }

    /**
     * Version of Outlook for which to allow sending deliveries without files.
     *
     * @return Outlook version
     */
    public String getAllowDeliveriesWithoutFilesOutlookVersion() {
        // Compared with the client's Outlook version by the sendMail variant that reads the
        // User-Agent header.
        return this.loadConfigService.loadValueString("dravanix.delivery.allow.no.files.outlook.version");
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Autowired
    public void setConfigManager(@Qualifier(value = "configManager") IConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * denyAll refuses calls that pass through method security. Spring's injection reaches this
     * setter while the bean is being created, and the other denyAll setters follow the same
     * pattern.
     */
    @Autowired
    @PreAuthorize("denyAll")
    protected void setDeliveryManager(IDeliveryManager deliveryManager) {
        this.deliveryManager = deliveryManager;
    }

    @Autowired
    protected void setFindDeliveryShareByUuid(FindDeliveryShareByUuid findDeliveryShareByUuid) {
        this.findDeliveryShareByUuid = findDeliveryShareByUuid;
    }

    @Autowired
    protected void setFindDeliveryShareByDelivery(FindDeliveryShareByDelivery findDeliveryShareByDelivery) {
        this.findDeliveryShareByDelivery = findDeliveryShareByDelivery;
    }

    @Autowired
    @PreAuthorize("denyAll")
    protected void setDeliveryNoCycleManager(IDeliveryNoCycleManager mailService) {
        this.deliveryNoCycleManager = mailService;
    }

    @Autowired
    @PreAuthorize("denyAll")
    protected void setDeleteDelivery(DeleteDelivery deleteDelivery) {
        this.deleteDelivery = deleteDelivery;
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

    /**
     * required = false together with an Optional parameter lets the context start without any
     * InboxForwardingIfAllowed bean.
     */
    @Autowired(required = false)
    public void setInboxForwardingIfAllowedOptional(Optional<InboxForwardingIfAllowed> inboxForwardingIfAllowedOptional) {
        this.inboxForwardingIfAllowedOptional = inboxForwardingIfAllowedOptional;
    }

    @Autowired
    public void setRestDeliveryManager(RestDeliveryManager restDeliveryManager) {
        this.restDeliveryManager = restDeliveryManager;
    }

    @Autowired
    public void setSecuFormManager(@Qualifier("secuFormManager") ISecuFormManager secuFormManager) {
        this.secuFormManager = secuFormManager;
    }

    @Autowired
    public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setShareExpirationInformer(ShareExpirationInformer shareExpirationInformer) {
        this.shareExpirationInformer = shareExpirationInformer;
    }

    @Autowired
    @PreAuthorize("denyAll")
    protected void setShareManager(IShareManager shareManager) {
        this.shareManager = shareManager;
    }

    @Autowired
    @PreAuthorize("denyAll")
    protected void setFindChildren(FindChildren findChildren) {
        this.findChildren = findChildren;
    }

    @Autowired
    public void setDeleteShare(DeleteShare deleteShare) {
        this.deleteShare = deleteShare;
    }

    @Autowired
    public void setSubmitManager(@Qualifier("submitManager") ISubmitManager submitManager) {
        this.submitManager = submitManager;
    }

    @Autowired
    public void setUploadManager(@Qualifier("uploadManager") IUploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Autowired
    public void setUploadTicketRepository(IUploadTicketRepository uploadTicketRepository) {
        this.uploadTicketRepository = uploadTicketRepository;
    }

    @Autowired
    public void setLanguageCodeExtractor(LanguageCodeExtractor languageCodeExtractor) {
        this.languageCodeExtractor = languageCodeExtractor;
    }

    @Autowired
    public void setDeliveryAccessed(DeliveryAccessed deliveryAccessed) {
        this.deliveryAccessed = deliveryAccessed;
    }

    @Autowired
    public void setIsEmailDomainInTrustNetwork(@Qualifier("isEmailDomainInTrustNetwork") IsEmailDomainInTrustNetwork isEmailDomainInTrustNetwork) {
        this.isEmailDomainInTrustNetwork = isEmailDomainInTrustNetwork;
    }

    @Autowired
    public void setRegisterDownloadService(RegisterDownloadService registerDownloadService) {
        this.registerDownloadService = registerDownloadService;
    }

    /**
     * Update an existing mail
     *
     * @param mailRESTWrapper the mail to update
     * @return the updated (registered) mail
     */
    @Transactional(rollbackFor = Exception.class)
    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("((hasAuthority('ROLE_SENDER') AND @authz.checkParam(#mailRESTWrapper, " +
            "'ownerAccessSharePermissionChecker')) OR (hasAuthority('ROLE_SUBMITTER')" +
            " AND @authz.checkParam(#mailRESTWrapper, 'accessSubmitSharePermissionChecker')))")
    public DRAVANIXMailWrapper updateMail(@RequestBody @Validated MailRESTWrapper mailRESTWrapper)
            throws NoRecipientsForShareAvailableException, RecipientNotAllowedException,
            InviteUserToShareException, ExternalUsersHaveNoSecuPassSetException {
        // Only uuid, subject and body from the request are used. registerDeliveries works on the
        // existing share, and its result is mapped with the total size added.
        DRAVANIXMail mail = mailRESTWrapper.getMail();

        // A missing uuid is rejected before registerDeliveries is called, since the update is
        // keyed only by it.
        Assert.notNullOrEmpty(mail.getUuid(), "Mail uuid must not be empty!");

        // register the deliveries of the existing mail identified by its uuid
        IDeliveryShare share = deliveryManager.registerDeliveries(mail.getUuid(), mail.getSubject(), mail.getBody());

        // map result to rest result
        MailREST result = getAssembler().map(share, MailREST.class);
        result.setTotalSize(deliveryManager.getTotalSizeOfDeliveryShare(share));
        return new MailRESTWrapper(result);
    }
}
