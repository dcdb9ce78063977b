/*
 * Handles the life cycle of submit boxes, the submit tickets senders create against them, and the
 * shares those tickets upload into. A ticket is created by resolving or creating the sender,
 * asking the upload transfer manager for a ticket, optionally emailing an authentication key, and
 * publishing a domain event. A share is created later for that ticket, addressed to the box's
 * recipient, and bound to the ticket's upload. Security levels come from the recipient's combined
 * group configuration. checkSubmitBoxIsUsable reports exactly the configurations in which
 * findBestSecurityLevel would throw, so tickets are refused before a share can fail.
 */
package com.dravanix.server.manager.submit;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.LicensedNumberOfSharesExceededException;
import com.dravanix.exception.ShareNameAlreadyExistsException;
import com.dravanix.exception.ShareNameIsReservedException;
import com.dravanix.exception.SubmitboxNameAlreadyExistsException;
import com.dravanix.exception.SubmitboxNameNotAllowedException;
import com.dravanix.exception.validation.MaxBodyLengthException;
import com.dravanix.exception.validation.MaxSubjectLengthException;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.notification.domain.notification.application.NotifyAboutSubmitTicketCreatedService;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.secuform.domain.submitbox.model.SubmitBoxTicketCreated;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.share.AddUsersToShare;
import com.dravanix.server.manager.share.InviteUserToDeliveryShare;
import com.dravanix.server.manager.share.SaveShare;
import com.dravanix.server.manager.submit.exception.SubmitBoxRuntimeException;
import com.dravanix.server.manager.transfer.IUploadTransferManager;
import com.dravanix.server.manager.upload.IUploadManager;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.submit.ISubmitBoxRepository;
import com.dravanix.server.persistence.submit.ISubmitTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.ShareExpirationInformer;
import com.dravanix.service.FindLoggedInUserService;
import com.dravanix.user.domain.user.model.AccountCreationSource;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is responsible for the handling of submit shares, tickets and boxes.
 */
@Log4j2
@Component("submitManager")
public class SubmitManagerImpl implements ISubmitManager {

    private LoadConfigService loadConfigService;
    private IUploadTransferManager uploadTransferManager;
    private IUploadManager uploadManager;
    private InviteUserToDeliveryShare inviteUserToDeliveryShare;
    private SaveShare saveShare;
    private AddUsersToShare addUsersToShare;
    private IConfigManager configManager;
    private IProcessManager processManager;
    private IUserRepository userRepository;
    private ISubmitBoxRepository submitBoxRepository;
    private ISubmitTicketRepository submitTicketRepository;
    private IUserManager userManager;
    private FindUserByUuid findUserByUuid;
    private ShareExpirationInformer shareExpirationInformer;

    private NotifyAboutSubmitTicketCreatedService notifyAboutSubmitTicketCreatedService;

    private DomainEventPublisher domainEventPublisher;
    /**
     * Read only when publishing the ticket-created event, to derive its session and device ids.
     */
    private HttpServletRequest httpServletRequest;

    /**
     * Used only to decide whether the logged-in user is the box's recipient when the
     * ticket-created event is built.
     */
    private FindLoggedInUserService findLoggedInUserService;

    @Override
    @Transactional
    public String createSubmitShare(String submitTicketUuid) throws ShareNameAlreadyExistsException, ShareNameIsReservedException,
            InviteUserToShareException, LicensedNumberOfSharesExceededException {
        ISubmitTicket submitTicket = findSubmitTicketByUuid(submitTicketUuid);
        Assert.notNull(submitTicket, "Can't create a SubmitShare without a SubmitTicket");
        Assert.isFalse(isSubmitTicketFinishedOrClosed(submitTicket), "Creating a SubmitShare for a finished or closed SubmitTicket is not possible");
        Assert.notNull(submitTicket.getSubmitBox(), "Creating a SubmitShare without a SubmitBox is not possible");

        ISubmitBox submitBox = submitTicket.getSubmitBox();
        assertSubmitBoxEnabled(submitBox);

        IUser recipient = userRepository.findByUuid(submitBox.getRecipientUuid());
        // The share's lifetime is the longest expiration allowed for the box's recipient, not for
        // the sender.
        long expirationTimeInMillis = shareExpirationInformer.getMaxExpirationTimeInMillis(Optional.of(recipient));

        int appropriateSecurityLevel = findBestSecurityLevel(submitTicket);

        // Each share gets a fresh random UUID. Its security level is either 30 or 10 as chosen by
        // findBestSecurityLevel, which throws when neither is permitted.
        ISubmitShare share = saveShare.saveShare(new SubmitShare(UUID.randomUUID().toString(), appropriateSecurityLevel, expirationTimeInMillis));
        addUsersToShare.addUsersToShare(share, List.of(recipient), true);
        // The recipient is added as a user, and the sender is invited by email address. After
        // that, the upload ticket is set up with the saved share's UUID and level so the ticket's
        // uploads land in this share.
        inviteUserToDeliveryShare.inviteUserToDeliveryShare(share, List.of(submitTicket.getSender().getAddress()));

        // setup ticket
        uploadManager.setupUploadTicket(share.getUuid(), share.getSecurityLevel(), null, submitTicket);

        return share.getUuid();
    }

    @Override
    @Transactional
    public void resetSubmitTicket(ISubmitTicket submitTicket) {
        Assert.notNull(submitTicket, "Submit ticket must not be null!");
        // Tickets at state 30 or above are rejected. Anything below is reset, including tickets
        // that isSubmitTicketFinishedOrClosed would report as finished, which is the case for
        // states above 20.
        Assert.isFalse(submitTicket.getState() >= 30,
                "Resetting a committed upload is not possible. The reset upload method can only be called for uncommitted submit tickets.");
        String ticketUuid = submitTicket.getUuid();

        // reset uploaded files and directories
        uploadManager.deleteFilesForUnfinishedUploadTicket(submitTicket);
        // Uploaded files are removed before folders, and both are removed before the ticket's
        // counters are cleared, so the ticket still describes what it uploaded while the deletes
        // run.
        uploadManager.deleteFoldersForUnfinishedUploadTicket(submitTicket);

        // The log that follows reads the counters after reset, so it shows their reset values
        // rather than the discarded ones.
        submitTicket.reset();
        log.info("Reset committed bytes of [{}] to {} bytes and authorized content length to {}", ticketUuid, submitTicket.getBytesCommitted(),
                submitTicket.getAuthorizedContentLength());

        // The ticket goes back to state 5 no matter which state below 30 it was in.
        submitTicket.setState(5);
        log.info("Submit Ticket [{}] was successfully reset.", ticketUuid);
    }

    @Override
    @Transactional
    public ISubmitTicket createSubmitTicket(ISubmitBox submitBox, String email, String userLanguage, String submitterMessageSubject,
            String submitterMessage, boolean createExternalUserIfNotExist, boolean sendEmail) {
        // Unlike the UUID-based overload, this one applies no subject or body length limits, only
        // the enabled, global-switch and security-level checks.
        assertSubmitBoxUsable(submitBox);

        return doCreateSubmitTicket(submitBox, email, userLanguage, submitterMessageSubject, submitterMessage, createExternalUserIfNotExist,
                sendEmail);
    }

    /**
     * Shared by both public createSubmitTicket overloads, which have already validated the box.
     */
    private ISubmitTicket doCreateSubmitTicket(ISubmitBox submitBox, String email, String userLanguage, String submitterMessageSubject,
            String submitterMessage, boolean createExternalUserIfNotExist, boolean sendEmail) {
        log.debug("Creating submit ticket for '{}'", LogMaskingUtil.anonymizeEmail(email));
        // An existing account with this address is reused as the sender. A new one is created only
        // when the caller allows it; otherwise createSubmitter throws.
        IUser user = userRepository.findByAddress(email);
        if (user == null) {
            user = createSubmitter(email, userLanguage, createExternalUserIfNotExist);
        }

        // create submit ticket
        ISubmitTicket ticket;
        try {
            // The transfer manager returns only a UUID, so the ticket is looked up again before
            // the box and sender are attached. Any failure here, including a null lookup result,
            // is wrapped in a SubmitBoxRuntimeException naming the sender's UUID.
            ticket = findSubmitTicketByUuid(uploadTransferManager.createTransferTicket(ISubmitTicket.class));
            ticket.setSubmitBox(submitBox);
            ticket.setSender(user);
        } catch (Exception e) {
            throw new SubmitBoxRuntimeException("Unable to create ticket for user [" + user.getUuid() + "]", e);
        }

        // With sendEmail the sender receives an authentication key. Its expiry is computed from
        // the ticket's creation date using the configured timeout, falling back to 864000000 when
        // the key is not configured.
        if (sendEmail) {
            String authenticationKey = processManager.createSubmitBoxAuthenticationTicket(ticket);
            log.debug("Created authentication key for ticket [{}]. Sending notification.", ticket.getUuid());
            notifyAboutSubmitTicketCreatedService.notifyAboutSubmitTicketCreated(submitBox, authenticationKey, submitterMessageSubject,
                    submitterMessage, ticket,
                    processManager.calculateExpirationTimestamp(ticket.getCreatedDate(),
                            "dravanix.submitBox.authenticate.ticket.timeout.millis",
                            864000000L));
        } else {
            log.info("Notification for '{}' skipped", ticket.getUuid());
        }

        IRecipient recipient = ticket.getRecipient();
        log.info("Created submit ticket from [{}] for recipient [{}]", user.getUuid(), recipient != null ? recipient.getUuid() : "no recipient");

        // The cast requires the sender to be the server's User class. The event is published
        // whether or not an email was sent.
        publishSubmitboxCreatedEvent(submitBox, sendEmail, ticket, (User) user);
        return ticket;
    }

    private void publishSubmitboxCreatedEvent(ISubmitBox submitBox, boolean sendEmail, ISubmitTicket ticket, User sender) {
        // A box without a UUID yields a null box id, while the ticket UUID must parse as a UUID.
        // The boolean flag is true only when an email was sent and the logged-in user is the box's
        // own recipient.
        SubmitBoxTicketCreated ev = SubmitBoxTicketCreated.now(
                submitBox.getUuid() != null ? UUID.fromString(submitBox.getUuid()) : null,
                UUID.fromString(ticket.getUuid()),
                sender,
                sendEmail && this.findLoggedInUserService.findLoggedInUser().getUuid().equals(submitBox.getRecipientUuid()),
                ticket.getSecurityLevel(),
                PipSessionId.fromRequestOrDefault(httpServletRequest),
                PipDeviceId.fromRequestOrDefault(httpServletRequest)
        );

        domainEventPublisher.publish(ev);
    }

    private IUser createSubmitter(String email, String userLanguage, boolean createExternalUserIfNotExist) {
        // Throws rather than returning null, so doCreateSubmitTicket always has a sender after
        // this call.
        if (!createExternalUserIfNotExist) {
            throw new SubmitBoxRuntimeException("No user with address'" + LogMaskingUtil.anonymizeEmail(email) + "' found and creation of user is disabled.");
        }

        // The new account is marked as created by a submit box submitter. The two true flags are
        // passed through unchanged.
        IUser user = userManager.createUser(email, userLanguage, true, true, AccountCreationSource.SUBMIT_BOX_SUBMITTER);
        log.info("Created submitbox user [{}] as submitter", user.getUuid());
        return user;
    }

    @Override
    @Transactional
    public IUploadTicket createSubmitTicket(String submitBoxUuid, String email, String userLanguage, String submitterMessageSubject,
            String submitterMessageBody, boolean createExternalUserIfNotExist, boolean sendEmail) {
        // The lookup may flip the box's enabled flag when its owner is disabled or lacks the owner
        // role, so the usable check below then rejects it.
        ISubmitBox submitBox = findSubmitBoxAndCheckRoleByUuid(submitBoxUuid);
        if (submitBox == null) {
            throw new IllegalArgumentException("Submit box '" + submitBoxUuid + "' doesn't exist!");
        }

        assertSubmitBoxUsable(submitBox);

        // Check max lengths of parameters
        final Integer subjectMaxLength = loadConfigService.loadValueInt("dravanix.delivery.subject.maxsize");
        // A blank subject skips the check. For example, with a configured maximum of 100, a
        // 101-character subject throws MaxSubjectLengthException(101, 100).
        if (StringUtils.isNotBlank(submitterMessageSubject) && submitterMessageSubject.length() > subjectMaxLength) {
            throw new MaxSubjectLengthException(submitterMessageSubject.length(), subjectMaxLength);
        }
        if (StringUtils.isNotBlank(submitterMessageBody)) {
            // The body limit is loaded only when a non-blank body needs checking.
            final Integer bodyMaxLength = loadConfigService.loadValueInt("dravanix.delivery.body.maxsize");
            if (submitterMessageBody.length() > bodyMaxLength) {
                throw new MaxBodyLengthException(submitterMessageBody.length(), bodyMaxLength);
            }
        }
        return doCreateSubmitTicket(submitBox, email, userLanguage, submitterMessageSubject, submitterMessageBody, createExternalUserIfNotExist,
                sendEmail);
    }

    @Override
    public ISender getSenderFromSubmitTicket(String submitTicketUuid) {
        ISubmitTicket submitTicket = findSubmitTicketByUuid(submitTicketUuid);
        Assert.notNull(submitTicket, "Can't get SubmitTicket by given SubmitTicketUuid");
        return submitTicket.getSender();
    }

    @Override
    @Transactional
    public void deleteSubmitBoxesByRecipient(IUser user) {
        // Only boxes whose recipient is this user are removed. The returned count is used just for
        // logging.
        int deletedBoxes = submitBoxRepository.deleteAllByRecipientUuid(user.getUuid());
        log.info("Deleted #{} submit boxes of user [{}]", deletedBoxes, user.getUuid());
    }

    @Override
    @Transactional
    public void deleteSubmitTicketsByUser(IUser user) {
        Long userId = user.getId();

        // Ticket files are deleted by the user's numeric id before the tickets themselves are
        // deleted by sender entity.
        int deletedFiles = submitTicketRepository.deleteTicketFiles(userId);
        log.info("Deleted #{} files attached to the submit ticket by the user id {}", deletedFiles, userId);

        int deletedTickets = submitTicketRepository.deleteAllBySender(user);
        log.info("Deleted #{} submit tickets of user [{}]", deletedTickets, user.getUuid());
    }

    @Override
    public int findBestSecurityLevel(ISubmitTicket submitTicket) {
        IUser recipient = combineSettingsForSubmitRecipient(submitTicket);
        // The unboxing needs a non-null Boolean for each key on the recipient's combined
        // configuration; a null value would throw a NullPointerException.
        boolean allowLevel2 = (Boolean) configManager.findValueOnPropertyHolder("dravanix.submitbox.allow.security.level.2", recipient);
        boolean allowLevel4 = (Boolean) configManager.findValueOnPropertyHolder("dravanix.submitbox.allow.security.level.4", recipient);

        int securityLevel;
        // Level 30 is picked only when the recipient has E2E enabled and level 4 is allowed. For
        // example, E2E off with both levels allowed still yields 10.
        if (recipient.isE2eEnabled() && allowLevel4) {
            securityLevel = 30;

        } else if (allowLevel2) {
            securityLevel = 10;

        } else {
            // Reached when level 2 is not allowed and level 4 is either disallowed or unusable
            // without E2E. These are exactly the cases checkSubmitBoxSecurityLevels reports.
            throw new SubmitBoxRuntimeException("No submit security level is permitted for recipient [" + recipient.getUuid() + "]");
        }

        log.debug("Found security level {} for ticket {}", securityLevel, submitTicket.getUuid());
        return securityLevel;
    }

    private void assertSubmitBoxEnabled(ISubmitBox submitBox) {
        Assert.isTrue(submitBox.isEnabled(), "SubmitBox [" + submitBox.getUuid() + "] is disabled");
        // The global switch is read from configuration on every call, so toggling it affects new
        // tickets and shares without restarting.
        Assert.isFalse(loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.disable.global"), "SubmitBoxes are globally disabled");
    }

    private void assertSubmitBoxUsable(ISubmitBox submitBox) {
        assertSubmitBoxEnabled(submitBox);
        Collection<String> submitBoxNotUsableReasons = checkSubmitBoxIsUsable(submitBox);
        Assert.isTrue(submitBoxNotUsableReasons.isEmpty(),
                "SubmitBox [" + submitBox.getUuid() + "] is not usable: " + String.join(",", submitBoxNotUsableReasons));
    }

    protected IUser combineSettingsForSubmitRecipient(ISubmitTicket submitTicket) {
        Assert.notNull(submitTicket, "No ticket defined to extract security level from.");
        // The ticket must already have a submit box; only the ticket itself is null-checked.
        return combineSettingsForSubmitRecipient(submitTicket.getSubmitBox().getRecipientUuid());
    }

    private IUser combineSettingsForSubmitRecipient(String recipientUuid) {
        IUser recipient = findUserByUuid.findUserByUuid(recipientUuid);
        // Group settings are merged onto the recipient object before any property lookups, so the
        // level flags reflect group configuration as well as the user's own.
        configManager.combineGroupConfigurations(recipient);
        return recipient;
    }

    @Override
    public ISubmitBox findSubmitBoxAndCheckRoleByName(String nameOrUuid) {
        // first search on name
        ISubmitBox submitBox = submitBoxRepository.findByName(nameOrUuid);

        // otherwise search on uuid
        if (submitBox == null) {
            // A name match wins, so a box named like another box's UUID shadows that box in this
            // lookup.
            submitBox = submitBoxRepository.findByUuid(nameOrUuid);
        }

        // Applied to whichever box was found. A null result is returned unchanged.
        onlyEnabledWhenOwnerEnabledAndHasRole(submitBox);
        return submitBox;
    }

    @Override
    public ISubmitBox findSubmitBoxAndCheckRoleByUuid(String submitBoxUuid) {
        ISubmitBox ret = submitBoxRepository.findByUuid(submitBoxUuid);
        onlyEnabledWhenOwnerEnabledAndHasRole(ret);
        return ret;
    }

    private void onlyEnabledWhenOwnerEnabledAndHasRole(ISubmitBox submitBox) {
        // Null or already disabled boxes skip the repository query.
        if (submitBox == null || !submitBox.isEnabled()) {
            return;
        }

        // Only the in-memory flag is cleared when the recipient is disabled or lacks
        // ROLE_SUBMITBOX_OWNER. Callers then see the box as disabled.
        if (!userRepository.isEnabledAndHasAnyRoleByUuid(submitBox.getRecipientUuid(), List.of("ROLE_SUBMITBOX_OWNER"))) {
            submitBox.setEnabled(false);
        }
    }

    @Override
    public ISubmitTicket findSubmitTicketByUuid(String uuid) {
        // Returns whatever the repository returns. Callers here assert non-null themselves where
        // they need a ticket.
        return submitTicketRepository.findByUuid(uuid);
    }

    @Autowired
    public void setFindLoggedInUserService(FindLoggedInUserService findLoggedInUserService) {
        this.findLoggedInUserService = findLoggedInUserService;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    /**
     * The qualifier selects the bean named configManager; the other qualified setters do the same
     * for their beans.
     */
    @Autowired
    public void setConfigManager(@Qualifier("configManager") final IConfigManager configManager) {
        this.configManager = configManager;
    }

    @Autowired
    public void setDomainEventPublisher(DomainEventPublisher domainEventPublisher) {
        this.domainEventPublisher = domainEventPublisher;
    }

    @Autowired
    public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Autowired
    public void setNotifyAboutSubmitTicketCreatedService(NotifyAboutSubmitTicketCreatedService notifyAboutSubmitTicketCreatedService) {
        this.notifyAboutSubmitTicketCreatedService = notifyAboutSubmitTicketCreatedService;
    }

    @Autowired
    public void setProcessManager(@Qualifier("processManager") final IProcessManager processManager) {
        this.processManager = processManager;
    }

    @Autowired
    public void setShareExpirationInformer(ShareExpirationInformer shareExpirationInformer) {
        this.shareExpirationInformer = shareExpirationInformer;
    }

    @Autowired
    public void setInviteUserToDeliveryShare(InviteUserToDeliveryShare inviteUserToDeliveryShare) {
        this.inviteUserToDeliveryShare = inviteUserToDeliveryShare;
    }

    @Autowired
    public void setSaveShare(SaveShare saveShare) {
        this.saveShare = saveShare;
    }

    @Autowired
    public void setAddUsersToShare(AddUsersToShare addUsersToShare) {
        this.addUsersToShare = addUsersToShare;
    }

    @Autowired
    public void setSubmitBoxRepository(ISubmitBoxRepository submitBoxRepository) {
        this.submitBoxRepository = submitBoxRepository;
    }

    @Autowired
    public void setSubmitTicketRepository(ISubmitTicketRepository submitTicketRepository) {
        this.submitTicketRepository = submitTicketRepository;
    }

    @Autowired
    public void setUploadManager(@Qualifier("uploadManager") IUploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Autowired
    public void setUploadTransferManager(@Qualifier("uploadTransferManager") IUploadTransferManager uploadTransferManager) {
        this.uploadTransferManager = uploadTransferManager;
    }

    @Autowired
    public void setUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setFindUserByUuid(FindUserByUuid findUserByUuid) {
        this.findUserByUuid = findUserByUuid;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    @Transactional
    public ISubmitBox updateSubmitbox(ISubmitBox submitBox, String userUuid)
            throws SubmitboxNameNotAllowedException, SubmitboxNameAlreadyExistsException {

        IUser user = userRepository.findByUuid(userUuid);
        // Only the name and enabled flag of the passed box are used. Its UUID is ignored, and the
        // user's default box is always the one changed.
        String boxName = submitBox.getName();

        // disallow empty or non alphanumeric submitbox name
        if (isSubmitBoxNameForbidden(boxName)) {
            throw new SubmitboxNameNotAllowedException("Submitbox name contains forbidden chars");
        }

        // also the uuid of the submitbox is already the right one, the name might have been changed.
        ISubmitBox ret = submitBoxRepository.findByName(boxName);
        // For example, if the default box A is named "sales" and "support" belongs to box B,
        // renaming A to "support" throws, while keeping "sales" finds A itself and passes.
        ISubmitBox current = user.getDefaultSubmitBox();

        // name exists and it belongs not to the default box with same uuid
        if (ret != null) {
            if (!StringUtils.equals(current.getUuid(), ret.getUuid())) {
                throw new SubmitboxNameAlreadyExistsException("Submitbox [" + ret.getUuid() + "] name is already in use");
            }
            log.debug("Keeping the same submitbox [{}]", ret.getUuid());
        }

        // set the new name and enabled status to default submitbox
        current.setName(boxName);
        // The enabled flag is copied from the argument even when the name is unchanged.
        current.setEnabled(submitBox.isEnabled());
        log.info("Updated submitbox [{}] enabled={}", current.getUuid(), current.isEnabled());

        return current;
    }

    private static boolean isSubmitBoxNameForbidden(String submitBoxName) {
        // Returns true when the name is blank or not alphanumeric, which makes updateSubmitbox
        // throw SubmitboxNameNotAllowedException.
        return StringUtils.isBlank(submitBoxName) || !StringUtil.isAlphaNumeric(submitBoxName);
    }

    @Override
    public boolean isSubmitTicketFinishedOrClosed(ITransferTicket ticket) {
        Assert.notNull(ticket, "TransferTicket must be given.");
        // States above 20 count as finished or closed; 20 and below do not.
        return ticket.getState() > 20;
    }

    @Override
    public Collection<String> checkSubmitBoxIsUsable(ISubmitBox submitBox) {
        // The recipient is reloaded and its group settings are combined on each call, so the
        // result reflects current configuration.
        IUser submitBoxRecipient = combineSettingsForSubmitRecipient(submitBox.getRecipientUuid());
        Collection<String> securityLevelReasons = checkSubmitBoxSecurityLevels(submitBoxRecipient);
        // Both branches return a new mutable HashSet, so callers may modify the result without
        // touching the internal collection.
        return !securityLevelReasons.isEmpty() ? new HashSet<>(securityLevelReasons) : new HashSet<>();
    }

    private Collection<String> checkSubmitBoxSecurityLevels(IUser submitBoxRecipient) {
        Collection<String> ret = new HashSet<>();

        boolean allowLevel2 = (Boolean) configManager.findValueOnPropertyHolder("dravanix.submitbox.allow.security.level.2", submitBoxRecipient);
        boolean allowLevel4 = (Boolean) configManager.findValueOnPropertyHolder("dravanix.submitbox.allow.security.level.4", submitBoxRecipient);

        // With neither level allowed, there is nothing to offer at all.
        if (!allowLevel2 && !allowLevel4) {
            ret.add("noSecurityLevelsAllowed");

        } else if (!allowLevel2 && allowLevel4 && !submitBoxRecipient.isE2eEnabled()) {
            // Level 4 alone needs an E2E-enabled recipient. For example, level 2 false, level 4
            // true and E2E off produces this reason, and findBestSecurityLevel would throw for the
            // same settings.
            ret.add("onlyLevel4AllowedRecipientMissingSecupass");
        }

        return ret;
    }
}
