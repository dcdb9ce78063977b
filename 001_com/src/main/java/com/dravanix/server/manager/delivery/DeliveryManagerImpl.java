/*
 * Manages the delivery lifecycle of a delivery share. It registers a delivery template with its
 * recipients, checks those recipients against licensing, trust-network and group policies, creates
 * one delivery per recipient plus one sender delivery, moves share and delivery states forward,
 * and triggers review or notifications. The usual sequence is registerDeliveries first: it
 * validates subject, body and expiry, saves the template and invites its recipients. deliver
 * follows, and it requires every file of the share to be completed before any delivery is created.
 * Share state drives the branching: below 25 the share can still be registered, a first deliver
 * moves it to 25, and from there it either waits for review at 26 or moves on to 27 and is
 * notified. The lookup, count, access and report helpers read the same repositories, and most of
 * them scope their queries to the logged-in user.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.exception.EntityByIdNotFoundException;
import com.dravanix.exception.ExternalUsersHaveNoSecuPassSetException;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.NoRecipientsForShareAvailableException;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.exception.SenderNotLicensedException;
import com.dravanix.exception.validation.MaxBodyLengthException;
import com.dravanix.exception.validation.MaxSubjectLengthException;
import com.dravanix.info.IDeliveryInfo;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IDeliveryTemplate;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IMessage;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IRole;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.secumails.domain.delivery.application.AuditDeliverySent;
import com.dravanix.secumails.domain.delivery.application.MarkDeliveryConsumed;
import com.dravanix.secumails.domain.delivery.application.ShareReviewService;
import com.dravanix.secumails.domain.delivery.model.SenderDeliveryDTO;
import com.dravanix.secumails.domain.inboxforwarding.model.ForwardingDelivery;
import com.dravanix.server.authentication.IAuthenticationWrapper;
import com.dravanix.server.info.DeliveryInfo;
import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.info.IDeliveryShareInfo;
import com.dravanix.server.manager.recipient.IRecipientManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ResolveUser;
import com.dravanix.server.manager.security.SetTfaObligationOnUserAndSave;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.share.InviteUserToDeliveryShare;
import com.dravanix.server.manager.share.IsShareExpiredByDate;
import com.dravanix.server.manager.state.IStateManager;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryTemplate;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryTemplateRepository;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.PageInformation;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.trust_networks.connection.infrastructure.IsEmailDomainInTrustNetworkInterface;
import com.dravanix.user.domain.policy.infrastructure.RecipientPolicyCheckerService;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Implementation of the {@link com.dravanix.server.manager.delivery.IDeliveryManager} interface. */
@Log4j2
@Deprecated(since = "4.55.0", forRemoval = true)
@RequiredArgsConstructor
@Component(value = "deliveryManager")
public class DeliveryManagerImpl implements IDeliveryManager {
  /**
   * The divider symbol used to divide e-mail addresses from each other. The default setting is the
   * ";" sign.
   */
  public static final String E_MAIL_ADDRESS_DIVIDER = ";";

  /*
    Manager
  */
  private final IConfigManager configManager;
  private final IRecipientManager recipientManager;
  private final SetTfaObligationOnUserAndSave setTfaObligationOnUserAndSave;
  private final ResolveUser resolveUser;
  /**
   * Most lookups and the owner check in deliver depend on this. The lookup methods return an empty
   * list or null when no user is logged in, instead of failing.
   */
  private final FindLoggedInUser findLoggedInUser;
  private final IUserGroupManager userGroupManager;
  private final FindUserByUuid findUserByUuid;
  private final IShareManager shareManager;
  private final InviteUserToDeliveryShare inviteUserToDeliveryShare;
  private final IsShareExpiredByDate isShareExpiredByDate;
  private final IAuthenticationWrapper authenticationWrapper;
  private final IStateManager stateManager;

  /*
    Repositories
  */
  private final IUserRepository userRepository;
  private final IAccessDescriptorRepository accessDescriptorRepository;
  private final IDownloadTicketRepository downloadTicketRepository;
  private final IDeliveryRepository deliveryRepository;
  private final IDeliveryShareRepository deliveryShareRepository;
  private final IShareMembershipRepository shareMembershipRepository;
  private final IFileNodeRepository fileNodeRepository;
  private final IDeliveryTemplateRepository deliveryTemplateRepository;
  private final IShareRepository shareRepository;

  /**
   * Spring injects an empty Optional when no ForwardingDelivery bean exists, so deliver skips
   * forwarding instead of failing at startup.
   */
  private final Optional<ForwardingDelivery> forwardingDeliveryOptional;

  private final IDeliveryNoCycleManager deliveryNoCycleManager;
  private final FindDeliveryShareByDelivery findDeliveryShareByDelivery;
  private final SendDelivery sendDelivery;

  private final RegisterDeliveryShare registerDeliveryShare;

  private final ShareReviewService shareReviewService;

  private final IsEmailDomainInTrustNetworkInterface isEmailDomainInTrustNetwork;

  private final CheckAndSendDeliveriesNotification checkAndSendDeliveriesNotification;
  private final LoadConfigService loadConfigService;
  private final FindDeliveryShareByUuid findDeliveryShareByUuid;
  private final MessageSource messageSource;
  private final MarkDeliveryConsumed markDeliveryConsumed;
  private final AuditDeliverySent auditDeliverySent;
  private final SecuMailSentMetrics secuMailSentMetrics;

  /**
   * This field is not final, so the Lombok-generated constructor leaves it out and Spring injects
   * it into the field after construction.
   */
  @Autowired
  private RecipientPolicyCheckerService recipientPolicyChecker;

  /**
   * Read from configuration on every call. The raw value is a comma-separated list that
   * getDeliveryCCRecipients splits and trims.
   */
  protected String getConcatenatedDeliveryCCRecipients() {
    return loadConfigService.loadValueString("dravanix.delivery.email.cc");
  }

  /**
   * Upper bound that registerDeliveries enforces on the subject length. The length is measured
   * with StringUtils.length, so a null subject counts as 0.
   */
  protected int getMaxSubjectLength() {
    return loadConfigService.loadValueIntPrimitive("dravanix.delivery.subject.maxsize");
  }

  @Override
  @Transactional
  public IDeliveryShare registerSubmitBoxDeliveries(String submitShareUuid, String body)
    throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException {

    Assert.notNullOrEmpty(submitShareUuid, "SubmitShare uuid must not be empty!");

    // The share is resolved first because its owner's profile language selects the locale of the
    // localized subject.
    IDeliveryShare deliveryShare = findDeliveryShareByUuid.findDeliveryShareByUuid(submitShareUuid);
    Assert.notNull(deliveryShare, "No share found for given uuid!");
    Assert.isTrue(deliveryShare instanceof ISubmitShare, "Share is not a SubmitShare!");
    IUser owner = (IUser) deliveryShare.getOwner().getShareMember();
    // A missing owner or a blank profile language falls back to the configured notification
    // language. For example, owner language "de" yields a German locale, while a blank language
    // uses the configured default.
    String userProfileLanguage = owner != null ? owner.getLanguage() : null;
    String defaultLanguage =
      loadConfigService.loadValueString("dravanix.notification.template.email.language");
    String language = StringUtils.isNotBlank(userProfileLanguage) ? userProfileLanguage : defaultLanguage;
    Locale locale = Locale.forLanguageTag(language);

    // Delegates to the three-argument registerDeliveries. For a submit share, that overload takes
    // the owner's address as the only recipient before validating and building the template.
    return registerDeliveries(
      submitShareUuid,
      messageSource.getMessage("submitBox.subject", null, locale),
      body
    );
  }

  /**
   * Adds a signature to the message, if a signature is defined.
   *
   * @param message The message, a signature should be added to.
   * @param sender The sender of the message whose signature should be added.
   */
  protected void addSignatureIfAvailable(IMessage message, IUser sender) {
    String senderSignature = sender.getSignature();

    // Only a non-empty signature is appended, after the platform line separator. Body "Hi" with
    // signature "Bob" becomes "Hi", a line break, then "Bob". createDeliveryTemplate calls this
    // only for security levels below 30.
    if (StringUtils.isNotEmpty(senderSignature)) {
      message.setBody(message.getBody() + System.lineSeparator() + senderSignature);
      log.debug("Added signature to message [{}]", message.getUuid());
    }
  }

  @Override
  @Transactional
  public void attachDisclaimerInformationToDelivery(String deliveryUuid, Date currentDate, String userIP, String disclaimerHash) {
    Assert.notNullOrEmpty(deliveryUuid, "Delivery UUID must not be null nor empty!");
    Assert.notNull(currentDate, "Current date must not be null!");
    Assert.notNullOrEmpty(userIP, "User IP must not be null nor empty!");
    Assert.notNullOrEmpty(disclaimerHash, "Disclaimer hash must not be null nor empty!");

    // The result is cast to Delivery because setDisclaimerInformation is called on the concrete
    // class. A missing delivery fails the precondition before anything is written.
    Delivery delivery = (Delivery) deliveryRepository.findByUuid(deliveryUuid);
    Assert.notNull(delivery, "No delivery found for UUID [" + deliveryUuid + "]!");

    // Date, IP and hash are recorded together and saved within the same transaction.
    delivery.setDisclaimerInformation(currentDate, userIP, disclaimerHash);
    deliveryRepository.save(delivery);
  }

  private void checkForShareReview(IShare share) {
    // Only shares that have reached at least state 20 may be reviewed; lower states fail this
    // precondition.
    Assert.isTrue(
      share.getState() >= 20,
      "Share must be at least in state'STATE_PERSISTED' in order review it!"
    );

    // Prevent a transition from a higher state into STATE_WAIT_FOR_REVIEW state, will set any share to be re-checked, if this gets called more than once.
    int currentState = share.getState();
    // A share below 26 gets its review result reset to -1 and moves to 26, where
    // findDeliverySharesUuidsForReview picks it up. A share already at 26 or above is left alone,
    // so repeated calls never move it backwards.
    if (currentState < 26) {
      share.setReviewResult(-1);
      stateManager.transitionTo(share, 26);
      shareRepository.save((Share) share);
    } else {
      log.info(
        "Skipping reviewing of share [{}], as it already has been reviewed (current state: '{}')",
        share.getUuid(),
        currentState
      );
    }
  }

  /**
   * Used when no review applies. It stores review result 0 and moves the share to 27, which is
   * above 26, so later deliver calls take the direct notification path.
   */
  private void markReviewNotRequired(IShare share) {
    share.setReviewResult(0);
    stateManager.transitionTo(share, 27);
    shareRepository.save((Share) share);
  }

  @Override
  public void checkRecipients(List<String> recipients, IUser sender, boolean external, boolean isDeliveryEncrypted) throws RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // The trust-network service is queried once for all addresses. Only the addresses mapped to
    // true are passed on as trusted, while every address still goes through the full check.
    Map<String, Boolean> emailDomainInTrustNetworkMap = isEmailDomainInTrustNetwork.isEmailDomainInTrustNetwork(recipients.stream().toList());

    checkRecipients(getRecipients(emailDomainInTrustNetworkMap, true), recipients, sender, external, isDeliveryEncrypted);
  }

  @Override
  public void checkRecipients(List<String> trustNetworkRecipients, List<String> recipients, IUser sender, boolean external, boolean isDeliveryEncrypted) throws RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // Determine recipients which are not allowed while this account is only licensed to send internally
    String forbiddenRecipientsForPartner = null;
    String forbiddenRecipientsForGroupPolicy = null;

    // Internal-only sending applies when the caller did not allow external recipients and the
    // sender lacks ROLE_SENDER_EXTERNAL. In that case each recipient must also pass the
    // guest-account check.
    boolean shouldOnlySendInternally = !external && !sender.isMemberOfRole("ROLE_SENDER_EXTERNAL");

    // Policy violations are computed once for the whole list before the loop, so the per-recipient
    // group check starts with a set lookup.
    Set<String> disallowedRecipients = recipientPolicyChecker.findDisallowedRecipients(sender, recipients);

    // Every recipient is examined before anything is thrown, so the exception lists all offenders
    // (for example "a@x, b@y") rather than only the first one.
    for (String recipient : recipients) {
      if (shouldOnlySendInternally) {
        if (!isGuestAccountAllowedToSendToRecipient(recipient)) {
          forbiddenRecipientsForPartner = StringUtil.concatenateStrings(forbiddenRecipientsForPartner, recipient, ", ");
        }
      }
      // Determine recipients which are not allowed for those groups, which white-/blacklist the recipient's email domain
      if (!isRecipientAllowedForGroupPolicies(trustNetworkRecipients, recipient, disallowedRecipients)) {
        forbiddenRecipientsForGroupPolicy = StringUtil.concatenateStrings(forbiddenRecipientsForGroupPolicy, recipient, ", ");
      }
    }

    // Throw exception
    if (StringUtils.isNotEmpty(forbiddenRecipientsForPartner)) {
      // The licensing violation is thrown first. When both kinds of violation exist, only
      // SenderNotLicensedException reaches the caller and the group-policy list is not reported.
      throw new SenderNotLicensedException("There are forbidden recipients for partner account.", forbiddenRecipientsForPartner);
    }
    if (StringUtils.isNotEmpty(forbiddenRecipientsForGroupPolicy)) throw new RecipientNotAllowedException
      ("There are forbidden recipients. These recipients are not allowed by group white-/blacklisting.", forbiddenRecipientsForGroupPolicy);

  }

  /**
   * Checks the recipients for the submit share.
   *
   * @param recipients          The submit share recipients (literally the email addresses of the file requester.
   * @param submitShare The submit share, in which the deliveries should be made
   */
  protected void checkRecipientsForSubmitShare(Set<String> recipients, ISubmitShare submitShare) {
    // Addresses are trimmed into a new set, so surrounding whitespace and duplicates do not
    // distort the size comparison. A null input becomes an empty set and ends in the owner-missing
    // branch.
    final Set<String> checkRecipients = (recipients != null ?
      recipients.stream().map(String::trim).collect(Collectors.toSet()) :
      new HashSet<>(1)
    );

    final String submitShareOwner = submitShare.getOwner().getShareMember().getAddress().trim();
    final List<String> deliveryCCRecipient = getDeliveryCCRecipients();
    // The owner is dropped from the CC list so that an owner who is also configured as CC is not
    // counted twice. With no CCs configured the list is empty and the removal finds nothing.
    deliveryCCRecipient.remove(submitShareOwner);

    final int obligatoryRecipientSize = deliveryCCRecipient.size() + 1;

    // Submit shares can only be delivered to the owner. Depending on globally defined properties, zero, one or more cc-recipients can be added to the share on deliver
    // That means that the check has to ensure that recipients list has to contain the owner and all cc-recipients
    if (recipients != null && checkRecipients.contains(submitShareOwner)) {
      // Size equality, combined with the containment checks for the owner and every CC, means no
      // extra address can be included.
      if (checkRecipients.size() != obligatoryRecipientSize) {
        throw new IllegalStateException(
          "Submit shares can only be delivered to the submitBox owner (and CC-recipients if existing) so recipient size must be equal " + obligatoryRecipientSize + ". [was " + CollectionUtils.size(recipients) + "]"
        );
      }

      for (String ccRecipient : deliveryCCRecipient) {
        if (!checkRecipients.contains(ccRecipient.trim())) {
          throw new IllegalStateException(
            "Could not deliver submit share [" + submitShare.getUuid() + "] because the CC-recipient [" + ccRecipient + "] is not in the recipients list " + checkRecipients + " of the share! Submit shares have to be delivered to all CC-recipients"
          );
        }
      }
    } else {
      throw new IllegalStateException(
        "Could not deliver submit share [" + submitShare.getUuid() + "] because the owner [" + submitShareOwner + "] is not in the recipients list " + checkRecipients + " of the share! Submit shares can only be delivered to the owners of the share"
      );
    }
  }

  @Override
  public int countNewReceivedDeliveriesOfLoggedInUser() {
    IUser loggedInUser = findLoggedInUser.findLoggedInUser();
    // Counts received deliveries below state 20. Math.toIntExact throws ArithmeticException
    // instead of silently truncating a count that exceeds the int range.
    return Math.toIntExact(deliveryRepository.countByRecipientUuidAndStateLessThan(loggedInUser.getUuid(), 20));
  }

  @Override
  public int countOpenSentDeliveriesOfLoggedInUser() {
    IUser loggedInUser = findLoggedInUser.findLoggedInUser();
    return deliveryShareRepository.countByOwnerUserUuidAndStateMaximumNotifySent(
      loggedInUser.getUuid()
    );
  }

  /**
   * Because of noRollbackFor RuntimeException, a runtime failure while notifying still lets the
   * transaction commit the changes made before it.
   */
  @Override
  @Transactional(noRollbackFor = RuntimeException.class)
  public Set<IDelivery> checkAndSendDeliveriesNotification(IShare share) {
    // findDeliveriesByShare returns null rather than an empty set when the share has no
    // deliveries, and that value is passed on and returned unchanged.
    Set<IDelivery> deliveries = findDeliveriesByShare(share.getUuid());

    checkAndSendDeliveriesNotification.checkAndSendDeliveriesNotification(deliveries, share);

    return deliveries;
  }

  @Override
  public IDeliveryInfo createDeliveryInfo(IDelivery delivery) {
    // Resolves the owning share and builds its share info for this single delivery.
    // createDeliveryInfos instead builds the share info once for many deliveries.
    IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(delivery.getUuid());
    return createDeliveryInfo(delivery, shareManager.createDeliveryShareInfo(deliveryShare));
  }

  /**
   * Creates a delivery info according to the specified delivery and delivery share info.
   * @param delivery the delivery to create the delivery info from.
   * @param deliveryShareInfo the share used to find and set on the delivery info the source share
   *                          and share membership.
   * @return the created delivery info.
   */
  private IDeliveryInfo createDeliveryInfo(IDelivery delivery, IShareInfo deliveryShareInfo) {
    IRecipient recipient = delivery.getRecipient();
    ISender sender = delivery.getSender();

    IShareMembership membership = null;
    // The membership is looked up for the recipient. Only a delivery without a recipient, such as
    // the sender delivery created at the end of deliver, falls back to the sender.
    if (recipient != null) {
      membership = shareManager.lookupMembershipForUser(deliveryShareInfo.getShare(), recipient.getUuid());
    } else if (sender != null) {
      membership = shareManager.lookupMembershipForUser(deliveryShareInfo.getShare(), sender.getUuid());
    }

    // Only download tickets in state 30 or above are attached to the info.
    var downloadTickets = downloadTicketRepository.findAllByDeliveryUuidAndStateGreaterThanEqual(delivery.getUuid(), 30);
    // membershipState stays null when no membership exists. That case is logged as a warning but
    // still produces a DeliveryInfo.
    Integer membershipState = null;
    if (membership != null) {
      membershipState = membership.getState();
      log.debug("Determined membership state '{}' for Sender [{}] while creating DeliveryInfo for delivery [{}].",
                membershipState,
                sender != null ? sender.getUuid() : "N/A",
                delivery.getUuid());
    } else {
      log.warn("Determined membership is null for Sender [{}] while creating DeliveryInfo for delivery [{}].",
               sender != null ? sender.getUuid() : "N/A",
               delivery.getUuid());
    }

    return new DeliveryInfo(delivery, deliveryShareInfo, membershipState, downloadTickets);
  }

  @Override
  public List<IDeliveryInfo> createDeliveryInfos(IDeliveryShare share) {
    Assert.notNull(share, "Can not create delivery infos for not defined share");
    List<IDeliveryInfo> deliveryInfos;
    // A share with null deliveries yields an empty list. Otherwise one share info is built and
    // reused for every delivery info.
    if (share.getDeliveries() != null){
      IDeliveryShareInfo deliveryShareInfo = shareManager.createDeliveryShareInfo(share);
      deliveryInfos = share.getDeliveries().stream()
                            .map(delivery -> createDeliveryInfo(delivery, deliveryShareInfo))
                            .toList();
    } else {
      deliveryInfos = new ArrayList<>(0);
    }
    log.debug("Created #{} delivery infos for share [{}]", deliveryInfos.size(), share.getUuid());
    return deliveryInfos;
  }

  /**
   * Creates an unsaved delivery template.
   *
   * @param securityLevel     The delivery security level.
   * @param message           The message that should be added to the delivery template.
   * @param recipientAddresses The recipients for whom the delivery template should be registered [not null or empty].
   * @return The unsaved delivery template.
   */
  protected IDeliveryTemplate createDeliveryTemplate(int securityLevel, IMessage message, List<String> recipientAddresses)
    throws RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    Assert.notNullOrEmpty(message.getSubject(), "It is not possible to create a delivery without a subject");

    IUser loggedInUser = findLoggedInUser.findLoggedInUser();
    // Recipients are checked for the logged-in user with external sending not granted here, so
    // only holders of ROLE_SENDER_EXTERNAL may address recipients who fail the guest check. A
    // level of 20 or above is passed as encrypted.
    checkRecipients(recipientAddresses, loggedInUser, false, securityLevel >= 20);

    // The caller's list is copied so appending CCs does not modify it. For example, [r@x] plus CC
    // [c@x] gives the template [r@x, c@x].
    List<String> allRecipients = new ArrayList<>(recipientAddresses);

    List<String> ccs = getDeliveryCCRecipients();
    if (CollectionUtils.isNotEmpty(ccs)) {
      allRecipients.addAll(ccs);
    }

    // Signatures are appended only below level 30, so at 30 and above the body stays exactly as
    // entered.
    if (securityLevel < 30) {
      addSignatureIfAvailable(message, loggedInUser);
    }

    String messageLanguage = deliveryNoCycleManager.determineMessageLanguage(message, securityLevel);

    return new DeliveryTemplate(message, messageLanguage, allRecipients);
  }

  /**
   * The listed recipient exceptions do not roll the transaction back, so work done before one of
   * them is thrown is committed.
   */
  @Override
  @Transactional(noRollbackFor = {
    RecipientNotFoundException.class,
    RecipientNotAllowedException.class,
    ExternalUsersHaveNoSecuPassSetException.class
  })
  public Set<IDelivery> deliver(String deliveryShareUuid, boolean shareReadyForDownloadNotificationSuppressed)
    throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // Passes an empty sender-delivery list, so no remote delivery UUIDs are set on the created
    // deliveries.
    return deliverShare(deliveryShareUuid, shareReadyForDownloadNotificationSuppressed, List.of());
  }

  @Override
  @Transactional(noRollbackFor = {
    RecipientNotFoundException.class,
    RecipientNotAllowedException.class,
    ExternalUsersHaveNoSecuPassSetException.class
  })
  public Set<IDelivery> deliver(String deliveryShareUuid, boolean shareReadyForDownloadNotificationSuppressed, List<SenderDeliveryDTO> senderDeliveries)
    throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    return deliverShare(deliveryShareUuid, shareReadyForDownloadNotificationSuppressed, senderDeliveries);
  }

  private Set<IDelivery> deliverShare(String deliveryShareUuid, boolean shareReadyForDownloadNotificationSuppressed, List<SenderDeliveryDTO> senderDeliveries)
    throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // Find share by UUID
    IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(deliveryShareUuid);
    // Unlike the other entry points, this one reports a missing share with
    // IllegalArgumentException rather than an assertion.
    if (deliveryShare == null) {
      throw new IllegalArgumentException("No delivery share found [" + deliveryShareUuid + "].");
    }

    IDeliveryTemplate deliveryTemplate = deliveryShare.getDeliveryTemplate();

    // Recipients come from the registered template, which already includes configured CCs. Copying
    // them into a HashSet drops duplicate addresses.
    return deliver(
      deliveryShare,
      new HashSet<>(deliveryTemplate.getRecipients()),
      shareReadyForDownloadNotificationSuppressed,
      senderDeliveries
    );
  }

  @Override
  @Transactional
  public Set<IDelivery> deliver(String deliveryTemplateUuid, String recipients) throws Exception {
    Assert.notNullOrEmpty(deliveryTemplateUuid, "Delivery template uuid may not be null or empty!");
    Assert.notNullOrEmpty(recipients, "Recipient addresses may not be null or empty!");

    // Split e-mail addresses
    String[] array = StringUtils.split(recipients, DeliveryManagerImpl.E_MAIL_ADDRESS_DIVIDER);
    HashSet<String> set = new HashSet<>(Arrays.asList(array));

    // Find delivery share of template
    IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(deliveryTemplateUuid);
    Assert.notNull(deliveryShare, "No delivery share found[" + deliveryTemplateUuid + "].");

    // The sender is resolved through resolveDeliverySender, and the download-ready notification is
    // not suppressed.
    return deliver(deliveryShare, set, false);
  }

  @Transactional
  public Set<IDelivery> deliver(String deliveryShareUuid) throws Exception {
    // Shorthand for the UUID overload with notifications not suppressed.
    return deliver(deliveryShareUuid, false);
  }

  @Override
  @Transactional
  public Set<IDelivery> deliver(String shareUuid, Set<String> recipientsList, ISender sender) throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // Find delivery share via repository
    IDeliveryShare share = deliveryShareRepository.findByUuid(shareUuid);
    Assert.notNull(share, "No delivery share found for given uuid [" + shareUuid + "]. Only delivery shares can be delivered.");

    // The caller supplies the sender explicitly instead of relying on resolveDeliverySender, and
    // no remote delivery UUIDs are applied.
    return deliver(share, recipientsList, sender, false, List.of());
  }

  private Set<IDelivery> deliver(IDeliveryShare deliveryShare, Set<String> recipientAddresses, boolean shareReadyForDownloadNotificationSuppressed) throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    return deliver(deliveryShare, recipientAddresses, shareReadyForDownloadNotificationSuppressed, List.of());
  }

  private Set<IDelivery> deliver(IDeliveryShare deliveryShare, Set<String> recipientAddresses, boolean shareReadyForDownloadNotificationSuppressed, List<SenderDeliveryDTO> senderDeliveries) throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
    // Resolve the sender of the share
    ISender sender = resolveDeliverySender(deliveryShare);

    return deliver(deliveryShare, recipientAddresses, sender, shareReadyForDownloadNotificationSuppressed, senderDeliveries);
  }

  /**
   * Sets the matching sender delivery uuid on the given delivery, if the delivery is a
   * {@link Delivery} instance and its recipient address is contained in the lookup map.
   *
   * @param delivery the delivery returned by the delivery creation step.
   * @param senderDeliveryUuidByRecipient lookup map (lowercase recipient address &rarr; delivery UUID).
   * @return the same delivery instance, optionally updated with {@code remoteDeliveryUuid}.
   */
  static IDelivery withSenderDeliveryUuid(IDelivery delivery, Map<String, UUID> senderDeliveryUuidByRecipient) {
    // Nothing changes when no sender deliveries were supplied or when the delivery is not a
    // concrete Delivery, because the setter is called on Delivery.
    if (senderDeliveryUuidByRecipient.isEmpty() || !(delivery instanceof Delivery concreteDelivery)) {
      return delivery;
    }
    IRecipient recipient = delivery.getRecipient();
    if (recipient == null || recipient.getAddress() == null) {
      return delivery;
    }
    UUID senderDeliveryUuid = senderDeliveryUuidByRecipient.get(recipient.getAddress().toLowerCase(java.util.Locale.ROOT));
    if (senderDeliveryUuid != null) {
      concreteDelivery.setRemoteDeliveryUuid(senderDeliveryUuid);
    }
    return delivery;
  }

  @Override
  public IUser resolveDeliverySender(IDeliveryShare share) {
    // The owner's share member is cast to IUser. Without an owner, the logged-in user becomes the
    // sender.
    IUser sender = share.getOwner() != null ? (IUser) share.getOwner().getShareMember() : findLoggedInUser.findLoggedInUser();

    // Submit shares are always sent as the logged-in user, overriding the owner, because the
    // submit-box owner is the required recipient.
    if (share instanceof SubmitShare) {
      sender = findLoggedInUser.findLoggedInUser();
    }
    return sender;
  }

  /**
   * Delivers a specific share to multiple receivers.
   *
   * @param deliveryShare                          The share that should be delivered.
   * @param recipients                             The receivers of the share.
   * @param sender                                 The sender of the share (the sender can be a legacy sender, if the share has been migrated.).
   * @param shareReadyForDownloadNotificationSuppressed If set to true, the notification, which the share is available for download if it's online stored isn't sent.
   * @throws RecipientNotFoundException    If the recipient doesn't exist in the database.
   * @throws RecipientNotAllowedException  If recipients used properties in registered group policies (e.g. white-/blacklisting) to prevent delivery.
   */
  protected Set<IDelivery> deliver(IDeliveryShare deliveryShare, Set<String> recipients, ISender sender, boolean shareReadyForDownloadNotificationSuppressed, List<SenderDeliveryDTO> senderDeliveries)
    throws RecipientNotAllowedException, RecipientNotFoundException, ExternalUsersHaveNoSecuPassSetException {

    final String deliveryShareUuid = deliveryShare.getUuid();

    // Check if all files are ready for delivery
    List<IFileNode> filesNotReady = findFilesNotReadyForSend(deliveryShareUuid);
    // Every file node of the share must be completed before any delivery is created. A single
    // unfinished file aborts the whole call before any state changes.
    Assert.isTrue(filesNotReady.isEmpty(), "Could not send deliveries since at least one deliverable's upload is not finished yet or was already deleted! Deliverables not ready: " + filesNotReady + ", Share: [" + deliveryShareUuid + "]");

    // Get owner information
    IShareMember shareMember = deliveryShare.getOwner().getShareMember();
    final String ownerUUID = shareMember.getUuid();

    // The encryption checks apply only at level 20 or above and only when the share has no
    // originator. Shares with an originator skip the owner's E2E and access-descriptor assertions.
    boolean isEncrypted = deliveryShare.getSecurityLevel() >= 20;
    if (isEncrypted && deliveryShare.getOriginator() == null) {
      assertIsE2EEnabled(deliveryShareUuid, shareMember, ownerUUID);
      assertOwnerHasAccess(deliveryShareUuid, ownerUUID);
    }

    /*******************************************************
     * Check recipients
     *******************************************************/

    boolean isSubmitShare = deliveryShare instanceof ISubmitShare;
    List<String> trustNetworkRecipient = new ArrayList<>();
    List<String> nonExistingRecipient;
    Set<IRecipient> recipientsAdd;
    if (!isSubmitShare) {
      // Check if any given recipient belongs to a domain that is trusted
      // Further iteration over the map allows us to not call the service again
      Map<String, Boolean> isEmailDomainInTrustNetworkMap = isEmailDomainInTrustNetwork.isEmailDomainInTrustNetwork(recipients.stream().toList());

      // Deliveries are resolved only for addresses mapped to false. Addresses mapped to true are
      // passed to the policy check only, and no recipient is resolved for them here.
      nonExistingRecipient = getRecipients(isEmailDomainInTrustNetworkMap, false);
      trustNetworkRecipient = getRecipients(isEmailDomainInTrustNetworkMap, true);

      recipientsAdd = resolveRecipientAddresses(new HashSet<>(nonExistingRecipient));
    } else { // Submit shares can't use trusted email domains
      // Submit shares skip the trust-network lookup and resolve every address given.
      nonExistingRecipient = recipients.stream().toList();
      recipientsAdd = resolveRecipientAddresses(recipients);
    }

    // Check if logged in user is deliverable share owner
    if (!isSubmitShare) {
      final String loggedInUserUuid = findLoggedInUser.findLoggedInUser().getUuid();
      // Shares above level 0 may only be delivered by their owner; a missing logged-in UUID also
      // fails this check.
      if (deliveryShare.getSecurityLevel() > 0 && (loggedInUserUuid == null || !loggedInUserUuid.equals(ownerUUID))) {
        throw new IllegalStateException(
          "Could not deliver share [" + deliveryShareUuid + "] because the currently logged in user [" + loggedInUserUuid + "] is not owner ["
            + ownerUUID + "] of the share!"
        );
      }

      // External recipients are only allowed for unencrypted shares which already left their initial state
      boolean externalRecipientsAllowed = deliveryShare.getSecurityLevel() <= 0 && deliveryShare.getState() > 0;
      // For example, a level 0 share in state 5 allows external recipients. A level 0 share still
      // in state 0, or any share above level 0, does not.
      checkRecipients(trustNetworkRecipient, nonExistingRecipient, (IUser) sender, externalRecipientsAllowed, isEncrypted);
    } else { // Submit share
      ISubmitShare submitShare = (ISubmitShare) deliveryShare;
      Set<String> nonExistingRecipientSet = new HashSet<>(nonExistingRecipient);
      checkRecipientsForSubmitShare(nonExistingRecipientSet, submitShare);
    }

    // For now only use obligation TFA in case the feature has been enabled globally
    handleObligationTfa(deliveryShare, recipientsAdd);

    /*******************************************************
     * Create deliveries
     *******************************************************/

    IMessage deliveryMessage = deliveryShare.getDeliveryTemplate().getMessage();
    // Captured before the state changes below. A share below 25 has never been sent, so there is
    // nothing to compare. Otherwise the lower-cased addresses of existing deliveries let the audit
    // separate newly added recipients.
    Set<String> alreadyPersistedRecipients = deliveryShare.getState() < 25 ? Set.of() : findRecipientAddresses(deliveryShare);

    // Build lookup so each newly created Delivery can be marked with the originating sender delivery uuid.
    Map<String, UUID> senderDeliveryUuidByRecipient = senderDeliveries.stream()
      .filter(dto -> dto.recipientEmail() != null)
      .collect(Collectors.toMap(
        dto -> dto.recipientEmail().toLowerCase(java.util.Locale.ROOT),
        SenderDeliveryDTO::deliveryUuid,
        (first, second) -> first
      ));

    // Each created delivery is tagged with its matching sender delivery UUID. The lookup ignores
    // DTOs without an email and keeps the first UUID when two DTOs share an address
    // case-insensitively.
    Set<IDelivery> deliveries = recipientsAdd.stream()
      .map(recipient -> withSenderDeliveryUuid(
        deliveryNoCycleManager.createDelivery(deliveryShare, recipient, sender, deliveryMessage, shareReadyForDownloadNotificationSuppressed),
        senderDeliveryUuidByRecipient
      ))
      .collect(Collectors.toCollection(() -> new HashSet<>(recipientsAdd.size())));

    // Optionally forward delivery
    if (forwardingDeliveryOptional.isPresent()) {
      ForwardingDelivery forwardingDelivery = forwardingDeliveryOptional.get();
      // Forwarding receives the deliveries before their states are raised and before any
      // notification is sent.
      forwardingDelivery.forward(deliveryShare, sender, deliveryMessage, deliveries);
    }

    // Set delivery states
    deliveries.forEach(delivery -> {
      // States are only raised to 10, never lowered, so a redelivery leaves deliveries that have
      // already advanced untouched.
      if (delivery.getState() < 10) {
        stateManager.transitionTo(delivery, 10);
      }
    });

    // Set share state
    if (deliveryShare.getState() < 25) {
      // On the share's first delivery, the audit receives every requested address. Metrics are
      // recorded only for shares without an originator.
      stateManager.transitionTo(deliveryShare, 25);
      auditDeliverySent.deliverySent(deliveryShare, recipients);
      if (deliveryShare.getOriginator() == null) {
        // Only count deliveries that originate from this system
        secuMailSentMetrics.recordSent(deliveryShare.getSecurityLevel());
      }
    } else {
      // Later calls audit only addresses not already among the share's deliveries, compared
      // lower-cased. With existing {a@x} and request {A@X, b@x}, only b@x is audited as added.
      Set<String> recipientsAddedAfterSent = recipients.stream()
        .filter(recipient -> !alreadyPersistedRecipients.contains(recipient.toLowerCase(java.util.Locale.ROOT)))
        .collect(Collectors.toSet());
      if (!recipientsAddedAfterSent.isEmpty()) {
        auditDeliverySent.recipientsAdded(deliveryShare, recipientsAddedAfterSent);
      }
    }

    // Handle share review/notifications
    if (deliveryShare.getState() > 26) {
      checkAndSendDeliveriesNotification.checkAndSendDeliveriesNotification(deliveries, deliveryShare);
      registerDeliveryShare.shareReady(deliveryShare);
    } else if (shareReviewService.isShareReviewable(deliveryShare)) {
      // Reviewable shares wait at 26 without notifications. Notifications for them are not sent on
      // this path.
      checkForShareReview(deliveryShare);
    } else {
      markReviewNotRequired(deliveryShare);
      checkAndSendDeliveriesNotification.checkAndSendDeliveriesNotification(deliveries, deliveryShare);
      registerDeliveryShare.shareReady(deliveryShare);
    }

    // Logging
    log.debug(
      "#{} deliveries from owner [{}] set to state {} (security level: {})",
      deliveries.size(),
      shareMember.getUuid(),
      25,
      deliveryShare.getSecurityLevel()
    );

    /****************************************************
     * Create ONE delivery to the sender himself (a.k.a. SenderDelivery)
     ****************************************************/

    // If its a submit share, we check already the requester, wherefore a requester delivery never can be created!
    if (!isSubmitShare && !deliveryRepository.existsByDeliveryShareUuidAndSenderUuid(deliveryShareUuid, sender.getUuid())) {
      // At most one sender delivery exists per share and sender, so repeated calls add none. It
      // has no recipient and is added after notifications and the state loop, so it is neither
      // notified nor raised to 10 here.
      deliveries.add(deliveryNoCycleManager.createDelivery(deliveryShare, null, sender, deliveryMessage, shareReadyForDownloadNotificationSuppressed));
    }

    // The returned set includes the sender delivery when one was created in this call.
    return deliveries;
  }

  private static Set<String> findRecipientAddresses(IDeliveryShare deliveryShare) {
    if (deliveryShare.getDeliveries() == null) {
      return Set.of();
    }
    // Deliveries without a recipient, such as the sender delivery, are skipped. Addresses are
    // lower-cased to allow case-insensitive comparison.
    return deliveryShare.getDeliveries().stream()
      .map(IDelivery::getRecipient)
      .filter(Objects::nonNull)
      .map(recipient -> recipient.getAddress().toLowerCase(java.util.Locale.ROOT))
      .collect(Collectors.toSet());
  }

  private static List<String> getRecipients(Map<String, Boolean> emailDomainInTrustNetworkMap, boolean isTrustedEmailDomain) {
    // Keeps the keys whose trust value equals the requested flag, so calling with true and with
    // false splits the map into two disjoint lists.
    return emailDomainInTrustNetworkMap.entrySet().stream()
      .filter(entry -> entry.getValue() == isTrustedEmailDomain)
      .map(Map.Entry::getKey)
      .toList();
  }

  /**
   * Checks if it is necessary to set the user's Has TFA obligation flag. The flag is only set for shares with a security level above 0.
   */
  protected void handleObligationTfa(IDeliveryShare share, Set<IRecipient> recipients) {
    // Runs only when the global obligation flag is on and the share is above level 0. The
    // repository narrows the recipients to users in state 10 whose obligation flag is still false,
    // so users already obligated are not saved again.
    if (configManager.findValueBoolean("dravanix.obligation.tfa") && share.getSecurityLevel() > 0) {
      List<String> recipientUuids = recipients.stream().map(IUUIDAware::getUuid).toList();
      List<String> validUUIDs = userRepository.findUuidsByUuidInAndStateAndTfaObligatedFalse(recipientUuids, 10);

      if (!validUUIDs.isEmpty()) {
        findUserByUuid.findUsersByUuids(validUUIDs).forEach(user -> setTfaObligationOnUserAndSave.setTfaObligationOnUserAndSave(user, true));
      }
    }
  }

  private void assertOwnerHasAccess(String shareUuid, String ownerUUID) {
    // The access descriptors for the owner (and max receivers) are crucial for allowing recipients to access the files.
    // Therefore the access descriptor has to exist at this moment, because otherwise the deliveries must not be sent
    Assert.isTrue(
      accessDescriptorRepository.hasForAllFilesOfShare(ownerUUID, shareUuid),
      "Owner [" + ownerUUID + "] does not have access to all files of given share [" + shareUuid
        + "]. Please ensure, access descriptors are successfully created before delivery is done. Seems that something went wrong during access descriptor encryption."
    );
  }

  private void assertIsE2EEnabled(String shareUuid, IShareMember shareMember, String ownerUUID) {
    // Only User owners are asserted; other share member types pass without the E2E check.
    if (shareMember instanceof User) {
      User user = (User) shareMember;
      Assert.isTrue(
        user.isE2eEnabled(),
        "Owner [" + ownerUUID + "] of given share [" + shareUuid + "] does not have end-to-end encryption enabled. Ensure SecuPass is enabled for this user."
      );
    }
  }

  /**
   * Creates and returns a list of recipient e-mail addresses for the given share.
   *
   * @param deliveryShare The delivery share whose recipient e-mail addresses should be returned
   *     [not null].
   * @return Returns recipient e-mail addresses for the given share [not null].
   */
  protected List<String> findAllRecipientsForSubmitDelivery(IDeliveryShare deliveryShare) {
    // Used by registerDeliveries for submit shares. The owner's address is the single recipient,
    // and createDeliveryTemplate later adds the configured CCs.
    String ownerAddress = findOwnerAddress(deliveryShare);

    // For submit share, the owner is the only recipient
    List<String> recipients = new ArrayList<>(1);
    recipients.add(ownerAddress);
    return recipients;
  }

  @Override
  public IDelivery findDeliveryByDeliveryShareUuidAndSender(String deliveryShareUuid, IUser user) {
    Assert.notNullOrEmpty(deliveryShareUuid, "Share uuid must be defined in order to lookup its deliveries");
    Assert.notNull(user, "Sender must be defined, otherwise no delivery can be looked up");

    return deliveryRepository.findByDeliveryShareUuidAndSender(deliveryShareUuid, user);
  }

  @Override
  @Transactional
  public Set<IDelivery> findDeliveriesByShare(String deliveryShareUuid) {
    List<IDelivery> deliveries = deliveryRepository.findAllByDeliveryShare(deliveryShareUuid);
    // An empty result is returned as null, not as an empty set, so callers must handle null.
    return CollectionUtils.isEmpty(deliveries) ? null : new HashSet<>(deliveries);
  }

  @Override
  public IDelivery findDeliveryByDeliveryShareUuidAndRecipient(final String deliveryShareUuid, IUser recipient) {
    Assert.notNullOrEmpty(deliveryShareUuid, "Share uuid must be defined in order to lookup recipients");
    Assert.notNull(recipient, "User must be defined, otherwise no delivery can be looked up");

    // The recipient is re-read by its UUID before the query, so only the UUID of the argument
    // matters.
    IUser deliveryRecipient = userRepository.findByUuid(recipient.getUuid());
    return deliveryRepository.findByDeliveryShareUuidAndRecipient(deliveryShareUuid, deliveryRecipient);
  }

  @Override
  public IDelivery findDeliveryFromShareByLoggedInUser(String deliveryShareUuid) {
    Assert.notNullOrEmpty(deliveryShareUuid, "Share may not be null!");

    IUser loggedInUser = findLoggedInUser.findLoggedInUser();
    // Returns null instead of failing when nobody is logged in.
    if (loggedInUser == null) {
      log.debug("Looking up a delivery using shareUuid [{}] for logged in user failed, as no user is logged in. ", deliveryShareUuid);
      return null;
    }
    log.debug("Looking up a delivery for user [{}] in delivery share [{}]", loggedInUser.getUuid(), deliveryShareUuid);
    return deliveryRepository.findByDeliveryShareUuidAndRecipient(deliveryShareUuid, loggedInUser);
  }

  @Override
  public String findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(final String shareUuid, IUser userRecipientOrSender){
    Optional<IDelivery> deliveryOptional = findDeliveryByDeliveryShareUuidAndRecipientOrSender(shareUuid, userRecipientOrSender);

    // An absent delivery maps to a null UUID.
    return deliveryOptional.isEmpty() ? null : deliveryOptional.get().getUuid();
  }

  @Override
  public Optional<IDelivery> findDeliveryByDeliveryShareUuidAndRecipientOrSender(final String shareUuid, IUser userRecipientOrSender) {
    Assert.notNull(shareUuid, "ShareUuid is mandatory but not provided");
    Assert.notNull(userRecipientOrSender, "recipientOrSender is mandatory but not provided");

    // The recipient lookup takes precedence. The sender lookup runs only when the user has no
    // delivery as recipient.
    IDelivery delivery = findDeliveryByDeliveryShareUuidAndRecipient(shareUuid, userRecipientOrSender);
    if (delivery == null) {
      delivery = findDeliveryByDeliveryShareUuidAndSender(shareUuid, userRecipientOrSender);
    }
    return Optional.ofNullable(delivery);
  }

  /**
   * Finds all files/file nodes, which are not ready to be sent by its share.
   *
   * @param deliveryShareUuid The share uuid, whose file nodes should be checked.
   * @return Returns the files that are not ready to be sent.
   */
  public List<IFileNode> findFilesNotReadyForSend(String deliveryShareUuid) {
    // Feeds the precondition at the start of deliver; an empty list means every file node of the
    // share is completed.
    return fileNodeRepository.findAllByShareUuidAndStateNotCompleted(deliveryShareUuid);
  }

  /**
   * Returns the address of the owner of the given share.
   *
   * @param deliveryShare The share whose owner address should be returned.
   * @return Returns the owner address.
   */
  private String findOwnerAddress(IDeliveryShare deliveryShare) {
    return deliveryShare.getOwner().getShareMember().getAddress();
  }

  @Override
  public List<IDeliveryShare> findPageOfDeliverySharesByStateAndDeliveryStateForLoggedInUser(
    final Integer recipientOffset,
    final Integer recipientLimit,
    final String orderedBy,
    final String orderType,
    int minDeliveryState,
    int minShareState
  ) {

    IUser user = findLoggedInUser.findLoggedInUser();
    // When no user is logged in, the result is an empty list instead of an exception.
    if (user == null) {
      return new ArrayList<>(0);
    }

    String emailAddress = user.getAddress();
    // Offset, limit and ordering become a page request. The query matches the user's email address
    // together with the given delivery and share state bounds.
    PageInformation pageInformation = new PageInformation(recipientOffset, recipientLimit, orderedBy, orderType);
    var pageRequest = pageInformation.toPageRequest();
    return deliveryShareRepository.findAllByRecipientAddressAndDeliveryStateAndDeliveryShareState(emailAddress, minDeliveryState, minShareState, pageRequest);
  }

  @Override
  public List<IDeliveryShare> findPageOfDeliverySharesOwnedByLoggedInUser(final Integer offsetOfDeliveries, final Integer limitOfDeliveries, final String orderByAttribute, final String orderType, int minimumState, boolean deliveryDownloadable) {
    IUser user = findLoggedInUser.findLoggedInUser();
    if (user == null) {
      return Collections.emptyList();
    }

    String userUuid = user.getUuid();
    PageInformation pageInformation = new PageInformation(
      offsetOfDeliveries,
      limitOfDeliveries,
      orderByAttribute,
      orderType
    );
    var pageRequest = pageInformation.toPageRequest();

    // Matches shares created by the user, excluding submit shares. The fixed threshold 26 is
    // passed alongside the minimum state and the downloadable flag.
    List<IDeliveryShare> deliverySharesList = deliveryShareRepository.findAllByCreatedByAndDeliveryStateLessEqualsThanAndNoSubmitShare(
      userUuid,
      minimumState,
      deliveryDownloadable,
      26,
      pageRequest
    );

    // Copied into a new ArrayList so callers receive a list independent of the repository result.
    return new ArrayList<>(deliverySharesList);
  }

  @Override
  public int findSecurityLevelOfDeliveryShare(String deliveryShareUuid) {
    Assert.notNull(deliveryShareUuid, "Delivery share uuid must not be defined!");

    IDeliveryShare deliveryShare = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
    // A missing share yields -1 rather than an exception.
    if (deliveryShare == null) return -1;

    return deliveryShare.getSecurityLevel();
  }

  @Override
  @Transactional(readOnly = true)
  public int findSecurityLevelOfDeliveryShareByDelivery(String deliveryUuid) {
    Assert.notNull(deliveryUuid, "Delivery uuid must be defined!");

    // -1 is returned when the repository finds no level for the delivery.
    return Objects.requireNonNullElse(deliveryRepository.findSecurityLevelByUuid(deliveryUuid), -1);
  }

  @Override
  @Transactional(readOnly = true)
  public Set<String> findDeliverySharesUuidsForReview() {
    // Shares in state 26 are the ones that checkForShareReview has put into review.
    return deliveryShareRepository.findAllUuidsByState(26);
  }

  /**
   * Converts concatenated cc string value to a list of recipients which should be always added on
   * delivery.
   *
   * @return Returns a list of cc recipients or an empty list [not null].
   */
  @Override
  public List<String> getDeliveryCCRecipients() {
    if (StringUtils.isNotEmpty(getConcatenatedDeliveryCCRecipients())) {
      // Strip to ensure, that there are no e-mail addresses with whitespaces
      return new LinkedList<>(Arrays.asList(StringUtils.stripAll(StringUtils.split(getConcatenatedDeliveryCCRecipients(), ","))));
    } else {
      // Removing from this empty list finds nothing, so the owner removal in
      // checkRecipientsForSubmitShare still works when no CCs are configured.
      return Collections.emptyList();
    }
  }

  @Override
  public long getTotalSizeOfDeliveryShare(IDeliveryShare deliveryShare) {
    // -1 signals a null share or a share without deliveries. Otherwise the size is taken from the
    // info built for the first delivery.
    long totalSize = -1;
    if (deliveryShare != null && CollectionUtils.isNotEmpty(deliveryShare.getDeliveries())) {
      IDeliveryInfo deliveryInfo = createDeliveryInfo(deliveryShare.getDeliveries().get(0));
      if (deliveryInfo != null) {
        totalSize = deliveryInfo.getTotalSize();
      }
    }
    return totalSize;
  }

  @Override
  public boolean hasLoggedInUserAccessToShare(String deliveryShareUuid) {
    return hasUserAccessToShare(deliveryShareUuid, authenticationWrapper.getLoggedInUser().getUuid());
  }

  @Override
  public boolean hasUserAccessToShare(String deliveryShareUuid, String userUuid) {
    // Check (if share is confidential/full encrypted) if the user has an access key for the messages
    boolean hasAccessToAllFiles = true;
    // Below level 30 no access descriptor is required. At 30 or above, the user needs a message
    // access descriptor with a non-null key.
    if (shareRepository.findByUuid(deliveryShareUuid).getSecurityLevel() >= 30) {
      IAccessDescriptor accessDescriptor = accessDescriptorRepository.findForMessagesByDeliveryShareUuidAndUserUuid(deliveryShareUuid, userUuid);
      hasAccessToAllFiles = accessDescriptor != null && accessDescriptor.getAccessKey() != null;
    }

    // Even when the keys are present, a pending share redistribution for the user denies access.
    return hasAccessToAllFiles && !shareManager.isShareRedistributionRequiredForUser(deliveryShareUuid, userUuid);
  }

  @Override
  public IShare.AccessDeniedReason getAccessDeniedReasonForShareAndLoggedInUser(String deliveryShareUuid) {
    // If user has access, there is no access denied reason
    if (hasUserAccessToShare(deliveryShareUuid, findLoggedInUser.findLoggedInUser().getUuid())) {
      // Null means the logged-in user has access and there is nothing to explain.
      return null;
    }

    IShareMembership sender = shareManager.findShareMembershipByShareByLoggedInUser(deliveryShareUuid);
    // If share membership of sender has changed by an admin
    if (sender != null && sender.getState() >= 40) {
      return IShare.AccessDeniedReason.SENDER_SECUPASS_RESET_BY_ADMIN;
    }
    // Possible reason is that right now, a refresh of access descriptors is in progress or key regeneration of user required
    else {
      return IShare.AccessDeniedReason.WAITING_FOR_RELEASE;
    }
  }

  /**
   * Checks if a guest account is allowed to send to the given recipient.
   *
   * @param recipientEMailOrExternId The e-mail address or externId of the recipient which should be checked.
   * @return If allowed, it returns true, otherwise if not allowed it returns false.
   */
  private boolean isGuestAccountAllowedToSendToRecipient(String recipientEMailOrExternId) {
    // Check if recipient exists in the database
    IUser receiver;
    try {
      // An unknown address, whether reported by exception or by a null result, is never allowed
      // for an internal-only sender.
      receiver = resolveUser.resolveUserFromDatabase(recipientEMailOrExternId);
    } catch (RecipientNotFoundException e) {
      log.debug("Recipient '{}' not found", LogMaskingUtil.anonymizeEmail(recipientEMailOrExternId));
      return false;
    }

    if (receiver == null) {
      log.debug("Recipient '{}' is no DRAVANIX user -> Cannot receive", LogMaskingUtil.anonymizeEmail(recipientEMailOrExternId));
      return false;
    }

    // System users qualify only as root or as members of GROUP_ADMIN. Other system users and all
    // regular users fall through to the license check.
    if (receiver.isSystemUser()) {
      if (SecurityUtil.isRootUser(receiver) || receiver.getGroups().contains(userGroupManager.findUserGroupByName("GROUP_ADMIN"))) {
        return true;
      }
    }

    return SecurityUtil.isLicensedAccount(receiver);
  }

  private boolean isRecipientAllowedForGroupPolicies(List<String> trustNetworkRecipients, String recipient, Set<String> disallowedRecipients) {
    // A recipient in the policy's disallowed set is rejected outright. Trust-network recipients
    // skip the role checks below.
    boolean result = !disallowedRecipients.contains(recipient);
    if (result && !trustNetworkRecipients.contains(recipient)) {
      /*
        Since the recipient is not automatically allowed or/and part of the SecuMails recipient policy,
        apply registered group policies (like e.g. white-/blacklisting restrictions)
       */
      boolean isSenderAllowed;
      try {
        IUser receiver = resolveUser.resolveUserFromDatabase(recipient);
        // An existing user passes if they hold either of the two receiver roles.
        isSenderAllowed = receiver.isMemberOfRole("ROLE_RECEIVER_ANONYMOUS") || receiver.isMemberOfRole("ROLE_RECEIVER");
      } catch (RecipientNotFoundException ex) {
        log.debug("Recipient '{}' is new, checking if default group is allowed to receive deliveries", LogMaskingUtil.anonymizeEmail(ex.getAddress()));
        // An unknown address is judged by the configured default recipient group, which must hold
        // ROLE_RECEIVER. A missing group throws IllegalStateException instead of returning false.
        String defaultGroupRecipientDelivery = configManager.findValueString("dravanix.signUp.default.group.recipient.delivery");
        isSenderAllowed =
          hasGroupByUuidHaveRole(defaultGroupRecipientDelivery, "ROLE_RECEIVER", "Default group for recipients is not set. Make sure setup a group in the system configuration");
        if (!isSenderAllowed) {
          log.warn(
            "Default recipient group [{}] is not allowed to receive deliveries. New recipient '{}' will not be able to receive deliveries",
            defaultGroupRecipientDelivery,
            LogMaskingUtil.anonymizeEmail(ex.getAddress())
          );
        }
      }
      result = isSenderAllowed;
    }

    log.debug("Recipient '{}' is{} allowed for group policies", LogMaskingUtil.anonymizeEmail(recipient), result ? "" : " not");
    return result;
  }

  private boolean hasGroupByUuidHaveRole(String groupUuid, String role, String exceptionMessage) {
    IUserGroup userGroup = userGroupManager.findUserGroupByUuid(groupUuid);

    if (userGroup == null) {
      throw new IllegalStateException(exceptionMessage);
    }

    // Role names are compared exactly, so a role differing only in case does not match.
    return userGroup.getRoles().stream().map(IRole::getName).toList().contains(role);
  }

  @Override
  public boolean isRecipientAutomaticallyGenerated(String deliveryUuid) {
    // A missing delivery or a missing recipient yields false; otherwise the recipient is cast to
    // IUser and its flag is returned.
    final IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
    if (delivery != null) {
      final IUser recipient = (IUser) delivery.getRecipient();
      if (recipient != null) {
        return recipient.isAutomaticallyGenerated();
      }
    }

    return false;
  }

  @Override
  @Transactional
  public void markDeliveryRead(String messageUuid, boolean attachmentsAvailable) {

    IUser user = authenticationWrapper.getLoggedInUser();
    // Without a logged-in user nothing is changed or saved.
    if (user == null) {
      log.warn("Can not mark delivery of message [{}] as read since no logged in user found as recipient.", messageUuid);
      return;
    }

    IDelivery delivery = deliveryRepository.findFirstByMessageUuidAndRecipient(messageUuid, user);

    // An unknown combination of message and recipient is ignored silently.
    if (delivery != null) {
      // Mark delivery as consumed if it does not contain attachments
      if (!attachmentsAvailable) {
        log.info("Marking delivery containing no files as read for recipient [{}]", user.getUuid());
        markDeliveryConsumed.markConsumed(delivery, user);
      } else if (delivery.getState() < 15) {
        log.info("Marking delivery containing files as read for recipient [{}]", user.getUuid());
        stateManager.transitionTo(delivery, 15);
      }
      // The delivery is saved in every branch, including when its state was already 15 or above.
      deliveryRepository.save((Delivery) delivery);
    }
  }

  @Override
  @Transactional
  public IDeliveryShare registerDeliveries(String deliveryShareUuid, String subject, String body, List<String> recipients)
    throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException {
    // Wraps subject and body in a new Message and resolves the share by UUID through the IMessage
    // overload.
    return registerDeliveries(deliveryShareUuid, new Message(subject, body), recipients);
  }

  @Override
  @Transactional
  public IDeliveryShare registerDeliveries(IDeliveryShare deliveryShare, String subject, String body, List<String> recipients)
    throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException {
    return registerDeliveries(deliveryShare, new Message(subject, body), recipients);
  }

  @Transactional
  public IDeliveryShare registerDeliveries(String deliveryShareUuid, IMessage message, List<String> recipients)
    throws InviteUserToShareException, RecipientNotAllowedException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException {
    IDeliveryShare deliveryShare = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
    return registerDeliveries(deliveryShare, message, recipients);
  }

  @Override
  @Transactional
  public IDeliveryShare registerDeliveries(String deliveryShareUuid, String subject, String body)
    throws RecipientNotAllowedException, InviteUserToShareException, NoRecipientsForShareAvailableException, ExternalUsersHaveNoSecuPassSetException {
    IDeliveryShare deliveryShare = deliveryShareRepository.findByUuid(deliveryShareUuid);
    List<String> recipients;

    // Submit shares send only to their owner; other shares send to the email addresses of every
    // non-owner member.
    if (ISubmitShare.class.isAssignableFrom(deliveryShare.getClass())) {
      recipients = findAllRecipientsForSubmitDelivery(deliveryShare);
    } else{
      recipients = shareMembershipRepository.findEMailAddressesByShareUuidAndIsOwnerFalse(deliveryShareUuid);
    }

    return registerDeliveries(deliveryShareUuid, subject, body, recipients);
  }

  @Override
  @Transactional
  public IDeliveryShare registerDeliveries(IDeliveryShare deliveryShare, IMessage message, List<String> recipients)
    throws NoRecipientsForShareAvailableException, RecipientNotAllowedException, InviteUserToShareException, ExternalUsersHaveNoSecuPassSetException {

    // Registration is only possible before the share reaches 25, so a sent share keeps its
    // existing template.
    Assert.isTrue(deliveryShare.getState() < 25, "Cannot update delivery share once already sent.");
    String deliveryShareUuid = deliveryShare.getUuid();

    // No recipients to send to - throw exception
    if (CollectionUtils.isEmpty(recipients)) {
      throw new NoRecipientsForShareAvailableException(deliveryShareUuid);
    }

    // StringUtils.length counts a null subject or body as 0. subjectMaxLength holds the body
    // length, which is checked against dravanix.delivery.body.maxsize. A 120-character subject with a
    // limit of 100 throws MaxSubjectLengthException(120, 100).
    int subjectLength = StringUtils.length(message.getSubject());
    int subjectMaxLength = StringUtils.length(message.getBody());
    int maxSubjectLength = getMaxSubjectLength();

    if (subjectLength > maxSubjectLength) {
      throw new MaxSubjectLengthException(subjectLength, maxSubjectLength);
    }
    if (subjectMaxLength > configManager.findValueInteger("dravanix.delivery.body.maxsize")) {
      throw new MaxBodyLengthException(subjectMaxLength, configManager.findValueInteger("dravanix.delivery.body.maxsize"));
    }

    // Expiry is checked before the template is built, so an expired share receives no template.
    if (isShareExpiredByDate.isShareExpiredByDate(deliveryShareUuid)) {
      throw new InviteUserToShareException("Can not register deliveries to the expired share'" + deliveryShareUuid + "'!");
    }

    // Recipient checks, CC addition and the signature all happen here. A recipient exception at
    // this point leaves nothing saved by this method.
    IDeliveryTemplate deliveryTemplate = createDeliveryTemplate(deliveryShare.getSecurityLevel(), message, recipients);

    // The template is saved before it is attached to the share and before recipients are invited.
    // Invitations go to the template's recipients, which include the configured CCs.
    deliveryTemplateRepository.save((DeliveryTemplate) deliveryTemplate);
    deliveryShare.setDeliveryTemplate(deliveryTemplate);

    inviteUserToDeliveryShare.inviteUserToDeliveryShare(deliveryShare, deliveryTemplate.getRecipients());
    shareRepository.save((Share) deliveryShare);
    log.info("Registered delivery template '{}' for share '{}' successfully", deliveryTemplate.getUuid(), deliveryShare.getUuid());
    return deliveryShare;
  }

  protected Set<IRecipient> resolveRecipientAddresses(Set<String> recipientAddresses) throws RecipientNotFoundException {
    // Each address is passed through createOrGetRecipient. A RecipientNotFoundException for any
    // address aborts the whole resolution.
    Set<IRecipient> recipients = new HashSet<>(recipientAddresses.size());
    for (String recipientAddress : recipientAddresses) {
      recipients.add(recipientManager.createOrGetRecipient(recipientAddress));
    }
    return recipients;
  }

  @Override
  @Transactional
  public void saveDeliveryAndSendDeliveryNotification(IDelivery delivery) {
    Assert.notNull(delivery, "Delivery must be defined in order to send it.");
    IDeliveryShare deliveryShare = findDeliveryShareByDelivery.findDeliveryShareByDelivery(delivery.getUuid());

    // Do not send deliveries if share has not been reviewed yet / downloadable yet
    boolean deliveryShareReady = deliveryShare.getState() > 26;
    boolean deliveryNotificationSent = delivery.getState() >= 10;

    // We can only send a delivery when we know the recipient, which does exist only for regular shares
    boolean recipientExists = delivery.getRecipient() != null;

    // A notification is sent only when all three conditions hold: the delivery is below 10, it has
    // a recipient, and the share is past 26. The else branches only log which condition failed.
    if (!deliveryNotificationSent && recipientExists && deliveryShareReady) {
      // First retrieve access descriptor
      IAccessDescriptor accessDescriptor = accessDescriptorRepository.findFirstByUserUuidAndAccessibleUuidAndPublicKeyHashAndAccessKeyNotNull(
        delivery.getRecipient().getUuid(), // We know from step above that the recipient exists for this delivery!
        delivery.getMessage().getUuid(),
        delivery.getRecipient().getPublicKeyHash()
      );

      // Without an access descriptor matching the recipient's current public key hash, nothing is
      // sent and nothing is logged, but the delivery is still saved below.
      if (accessDescriptor != null) {
        sendDelivery.sendDelivery(delivery, false);
      }
    } else if (deliveryNotificationSent) {
      log.info("Not sending notification for delivery [{}], as a notification has already been sent previously.", delivery.getUuid());
    } else if (!recipientExists) {
      log.debug("Not sending notification for delivery [{}], as the delivery has no recipient.", delivery.getUuid());
    } else {
      log.info("Not sending notification for delivery [{}], as the underlying delivery share with [{}] has not been reviewed yet.", delivery.getUuid(), deliveryShare.getUuid());
    }

    deliveryRepository.save((Delivery) delivery);
  }

  @Override
  @Transactional
  public void sendDeliveryNotification(String deliveryUuid) throws Exception {
    IDelivery delivery = deliveryRepository.findByUuid(deliveryUuid);
    if (delivery == null) {
      throw new EntityByIdNotFoundException("Could not find delivery with uuid [" + deliveryUuid + "]!");
    }
    // Unlike saveDeliveryAndSendDeliveryNotification, this sends without checking state, recipient
    // or access descriptor.
    sendDelivery.sendDelivery(delivery, false);
  }

  @Override
  @Transactional(readOnly = true)
  public String findOwnerUuidByDeliveryTemplateUuid(String deliveryTemplateUuid) {
    return getDeliveryShareOwnerUuid(deliveryShareRepository.findByDeliveryTemplateUuid(deliveryTemplateUuid));
  }

  private String getDeliveryShareOwnerUuid(IDeliveryShare deliveryShare) {
    // Each step of the share, owner and member chain tolerates null, so a missing share or owner
    // yields a null UUID instead of an exception.
    IShareMembership shareMembership = deliveryShare != null ? deliveryShare.getOwner() : null;
    IShareMember shareMember = shareMembership != null ? shareMembership.getShareMember() : null;

    return shareMember != null ? shareMember.getUuid() : null;
  }

  @Override
  @Transactional(readOnly = true)
  public String findOwnerUuidByDeliveryTemplateMessageUuid(String messageUuid) {
    return getDeliveryShareOwnerUuid(deliveryShareRepository.findByDeliveryTemplateMessageUuid(messageUuid));
  }

  @Override
  @Transactional(readOnly = true)
  public String findSenderUuidByDeliveryUuid(String deliveryUuid) {
    return deliveryRepository.findSenderUuidByDeliveryUuid(deliveryUuid);
  }

  @Override
  @Transactional(readOnly = true)
  public String findRecipientUuidByDeliveryUuid(String deliveryUuid) {
    return deliveryRepository.findRecipientUuidByDeliveryUuid(deliveryUuid);
  }

  @Override
  public Optional<String> findDeliveryShareUuidByMessageUuid(String messageUuid) {
    // A message without a matching share yields an empty Optional.
    return Optional.ofNullable(deliveryShareRepository.findByDeliveryTemplateMessageUuid(messageUuid)).map(IUUIDAware::getUuid);
  }

  /**
   * Finds the report data for the conversions.
   *
   * @param deliveries  the conversions find infos for.
   * @param currentPage the current page.
   * @return the slice of {@link DeliveryInfoReportEntity}.
   */
  @Override
  public Slice<DeliveryInfoReportEntity> findDeliveryInfoReportEntities(Slice<IDelivery> deliveries, Pageable currentPage) {
    List<DeliveryInfoReportEntity> deliveryInfoReportEntities = deliveryRepository.findDeliveryInfoReportEntitiesByDeliveryList(deliveries.getContent());

    // File nodes are fetched once for the whole slice and grouped by share id, avoiding a query
    // per entity. Nodes without a share id are dropped.
    Map<Long, Set<FileNode>> fileNodesByShareId = fileNodeRepository.findAllOfDeliveries(deliveries.getContent()).stream()
      .filter(fileNode -> fileNode.getShareId() != null)
      .collect(Collectors.groupingBy(FileNode::getShareId, Collectors.toSet()));

    for (DeliveryInfoReportEntity deliveryInfoReportEntity : deliveryInfoReportEntities) {
      // Entities without a share id, or without matching file nodes, keep their file names unset.
      if (deliveryInfoReportEntity.getShareId() != null) {
        Set<FileNode> fileNodes = fileNodesByShareId.get(deliveryInfoReportEntity.getShareId());
        if (fileNodes != null) {
          deliveryInfoReportEntity.setFilenames(ReportUtil.getFileNamesOfNodes(fileNodes));
        }
      }
    }

    // hasNext is copied from the input slice, so paging follows the deliveries rather than the
    // number of report entities.
    return new SliceImpl<>(deliveryInfoReportEntities, currentPage, deliveries.hasNext());
  }

  @Override
  public boolean hasActiveDeliveries(String userUuid) {
    // The current time in milliseconds is passed so the repository judges activity against the
    // moment of the call.
    return deliveryRepository.existsActiveDeliveryForRecipient(userUuid, System.currentTimeMillis());
  }
}
