/*
 * Creates, commits and sends deliveries for REST clients and for partner systems, working through
 * the share manager, the delivery manager, the upload ticket manager and the repositories. A
 * client first calls createDeliveryAndAuthorizeUploadTicket to get a share and an authorized
 * upload ticket, uploads, then calls commitDelivery. Partner calls go through
 * createDeliveryFromPartner and sendDeliveryFromPartner. Each of these first checks whether the
 * same share or deliveries already exist, so a repeated call returns the earlier result instead of
 * creating a duplicate. Ownership checks compare the share owner's member uuid with the logged-in
 * user's uuid.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dto.SubmitTicketDTO;
import com.dravanix.exception.DeliveryWithoutFilesNotAllowedException;
import com.dravanix.exception.ExternalUsersHaveNoSecuPassSetException;
import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.NoRecipientsForShareAvailableException;
import com.dravanix.exception.RecipientNotAllowedException;
import com.dravanix.exception.RecipientNotFoundException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.secumails.domain.delivery.infrastructure.DeliveryShareDTO;
import com.dravanix.secumails.domain.delivery.infrastructure.PartnerDeliveryShareDTO;
import com.dravanix.secumails.domain.delivery.infrastructure.ReceiveDeliveryFromPartner;
import com.dravanix.secumails.domain.delivery.infrastructure.RecipientDeliveryDTO;
import com.dravanix.secumails.domain.delivery.model.SenderDeliveryDTO;
import com.dravanix.server.manager.delivery.exception.EmailValidationException;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.transfer.AbstractRestUploadManager;
import com.dravanix.server.manager.transfer.IRestTransferTicketManager;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.HashedPassword;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.server.service.IRestDeliveryService;
import com.dravanix.trust_networks.domain.peer.model.EmailDomain;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerExchanged;
import com.dravanix.trust_networks.domain.peer.model.PeerId;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.ValidationUtil;

import jakarta.annotation.Resource;

import java.security.InvalidParameterException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RestDeliveryManager extends AbstractRestUploadManager
		implements IRestDeliveryService, ReceiveDeliveryFromPartner {

	private static final Logger log = LogManager.getLogger(RestDeliveryManager.class);

	/**
	 * Passed to String.split as a regular expression; ";" has no special meaning there, so it
	 * splits on the literal character.
	 */
	public static final String RECIPIENT_SEPARATOR = ";";

	private final ApplicationEventPublisher eventPublisher;
	private final IShareManager shareManager;
	private final FindChildren findChildren;
	private final IDeliveryManager deliveryManager;
	private final IDeliveryRepository deliveryRepository;
	private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;
	private final FindDeliveryShareByUuid findDeliveryShareByUuid;
	private final FindLoggedInUser findLoggedInUser;
	private final IDeliveryExternalSenderManager deliveryExternalSenderManager;
	private final NetworkPeers networkPeers;
	private final LoadConfigService loadConfigService;

	/**
	 * Injected by bean name rather than through the constructor; setTicketManager can replace it
	 * after construction.
	 */
	@Resource(name = "restTransferTicketManager")
	private IRestTransferTicketManager ticketManager;

	public RestDeliveryManager(final ApplicationEventPublisher eventPublisher, final IShareManager shareManager,
			final FindChildren findChildren, final IDeliveryManager deliveryManager,
			final IDeliveryRepository deliveryRepository,
			final IDeliveryShareExtensionRepository deliveryShareExtensionRepository,
			final FindDeliveryShareByUuid findDeliveryShareByUuid, final FindLoggedInUser findLoggedInUser,
			final IDeliveryExternalSenderManager deliveryExternalSenderManager, final NetworkPeers networkPeers,
			final LoadConfigService loadConfigService) {
		this.eventPublisher = eventPublisher;
		this.shareManager = shareManager;
		this.findChildren = findChildren;
		this.deliveryManager = deliveryManager;
		this.deliveryRepository = deliveryRepository;
		this.deliveryShareExtensionRepository = deliveryShareExtensionRepository;
		this.findDeliveryShareByUuid = findDeliveryShareByUuid;
		this.findLoggedInUser = findLoggedInUser;
		this.deliveryExternalSenderManager = deliveryExternalSenderManager;
		this.networkPeers = networkPeers;
		this.loadConfigService = loadConfigService;
	}

	/**
	 * TransferException is excluded from rollback, so the work already done in the transaction is
	 * kept when a transfer step fails with it.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class, noRollbackFor = TransferException.class)
	public void commitDelivery(final String deliveryShareUuid, final String clientIdentifier) throws Exception {
		String namespace = getNamespace(clientIdentifier);

		// The file check is skipped only when the ticket's runtime class is SubmitTicketDTO or one
		// of its superclasses; every other ticket needs children unless the allow-no-files setting
		// is on.
		if (!getTicketManager().getUploadTicketForFolder(deliveryShareUuid).getClass()
				.isAssignableFrom(SubmitTicketDTO.class)) {
			List<?> children = findChildren.findChildren(deliveryShareUuid);
			boolean allowNoFiles = loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.allow.no.files");
			if (CollectionUtils.isEmpty(children) && !allowNoFiles) {
				throw new DeliveryWithoutFilesNotAllowedException(
						"No files in delivery [" + deliveryShareUuid + "] and delivery without files is disabled");
			}
		}

		// The ticket manager commits the share before deliveryManager.deliver runs, so the deliver
		// step always sees an already committed share.
		IDeliveryShare share = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
		getTicketManager().commitDelivery(share, namespace);
		// The false is passed to deliver as its second argument.
		deliveryManager.deliver(deliveryShareUuid, false);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void commitDeliveryDownload(final String deliveryShareUuid, final String callingAgent)
			throws Exception {

		// Only null is rejected here; an empty string passes this check and reaches the share
		// lookup.
		if (deliveryShareUuid == null) {
			throw new InvalidParameterException("deliveryShareUuid should not be empty");
		}

		IDeliveryShare share = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
		if (share == null) {
			throw new IllegalStateException("Delivery Share does not exist");
		}

		ticketManager.commitDeliveryDownload(share, callingAgent);
	}

	@Transactional(rollbackFor = Exception.class)
	public DeliveryShareDTO createDeliveryFromPartner(PartnerDeliveryShareDTO delivery)
			throws InviteUserToShareException,
			RecipientNotAllowedException, NoRecipientsForShareAvailableException,
			ExternalUsersHaveNoSecuPassSetException {
		// Keyed by the partner's own share uuid. If the same sender registers the same uuid twice,
		// the first share is answered again.
		Optional<DeliveryShareExtension> existing = findShareRegisteredFor(delivery.sourceSystemShareUuid());
		if (existing.isPresent()) {
			DeliveryShareExtension extension = existing.get();
			log.info("The sender is registering share [{}] again, answering with the one we made the first time rather than making a second",
					delivery.sourceSystemShareUuid());
			// A repeated registration answers with the stored originator address and the
			// suppressNotification value from the current request, not from the first one.
			return toDeliveryShareDTO(extension.getDeliveryShare(), extension.getOriginatorAddress(),
					delivery.suppressNotification());
		}
		// Uses the HashedPassword overload, so the partner's hash is stored as given.
		IDeliveryShare share = createDelivery(delivery.subject(), delivery.message(), delivery.securityLevel(),
				delivery.recipients(), delivery.expirationPeriodDays(), false,
				HashedPassword.from(delivery.passwordHash()));
		DeliveryShareExtension extension = deliveryExternalSenderManager.storeExtensionAttributesForDeliveryShare(share,
				delivery.sender(), delivery.sourceSystemShareUuid(), delivery.passwordHash());
		// The DTO needs DeliveryShare getters; any other IDeliveryShare type ends in the exception
		// below, which rolls back the share created above.
		if (share instanceof DeliveryShare deliveryShare) {
			return toDeliveryShareDTO(deliveryShare, extension.getAddress(), delivery.suppressNotification());
		}
		throw new IllegalStateException("DeliveryShare does not exist");
	}

	/** The delivery share this sender has already registered, if the logged-in user owns it. */
	private Optional<DeliveryShareExtension> findShareRegisteredFor(String sourceSystemShareUuid) {
		// Without a logged-in user no earlier share is found, so the caller gets a new share.
		String loggedInUserUuid = findLoggedInUser.findLoggedInUserUuid().orElse(null);
		if (loggedInUserUuid == null) {
			return Optional.empty();
		}
		// Several extensions can carry the same source uuid. The filter keeps only those whose
		// share belongs to the current user, so one user's registration is never answered with
		// another user's share.
		return deliveryShareExtensionRepository.findByOriginatorSourceSystemShareUuid(sourceSystemShareUuid)
				.stream()
				.filter(extension -> isOwnedBy(extension.getDeliveryShare(), loggedInUserUuid))
				.findFirst();
	}

	private static boolean isOwnedBy(IDeliveryShare share, String userUuid) {
		// A share without an owner never matches.
		return share.getOwner() != null && userUuid.equals(share.getOwner().getShareMember().getUuid());
	}

	private static DeliveryShareDTO toDeliveryShareDTO(DeliveryShare deliveryShare, String originatorAddress,
			boolean suppressNotification) {
		// UUID.fromString throws IllegalArgumentException if a stored share or message uuid is not
		// in UUID form.
		return new DeliveryShareDTO(
				UUID.fromString(deliveryShare.getUuid()),
				deliveryShare.getDeliveryTemplate().getMessage().getSubject(),
				deliveryShare.getDeliveryTemplate().getMessage().getBody(),
				originatorAddress,
				deliveryShare.getSecurityLevel(),
				deliveryShare.getDeliveryTemplate().getRecipients(),
				deliveryShare.getExpirationPeriod(),
				deliveryShare.getPasswordHash(),
				UUID.fromString(deliveryShare.getDeliveryTemplate().getMessage().getUuid()),
				suppressNotification);
	}

	@Transactional(rollbackFor = Exception.class)
	public Optional<List<RecipientDeliveryDTO>> sendDeliveryFromPartner(final String deliveryShareUuid,
			final boolean suppressNotification, @Nullable UUID peerUuid,
			final List<SenderDeliveryDTO> senderDeliveries)
			throws RecipientNotFoundException, RecipientNotAllowedException, ExternalUsersHaveNoSecuPassSetException {
		// An empty Optional covers both a missing share and a share owned by someone else, so the
		// caller cannot tell the two apart.
		IDeliveryShare share = findShareOwnedByLoggedInUser(deliveryShareUuid);
		if (share == null) {
			return Optional.empty();
		}
		// a share that is already sent answers with its deliveries, not a second delivery round
		if (share.getState() >= 25) {
			log.info("Delivery share [{}] was already sent, answering with its deliveries rather than sending it again",
					deliveryShareUuid);
			return Optional.of(toRecipientDeliveries(share.getDeliveries()));
		}
		// deliveries the sender already sent once are answered with the existing ones
		List<RecipientDeliveryDTO> alreadySent = getAlreadySentDeliveries(share, senderDeliveries);
		if (!alreadySent.isEmpty()) {
			return Optional.of(alreadySent);
		}
		// Nothing was sent before, so a new delivery round runs, with the sender's delivery ids
		// passed along.
		Set<? extends IDelivery> deliveries = deliveryManager.deliver(deliveryShareUuid, suppressNotification,
				senderDeliveries);
		if (peerUuid != null) {
			// Every new delivery is tagged with the peer before the exchange is recorded. The cast
			// assumes the set holds Delivery instances.
			deliveries.forEach((delivery) -> ((Delivery) delivery).setPeerUuid(peerUuid));
			recordExchange(peerUuid, deliveryShareUuid);
		}
		return Optional.of(toRecipientDeliveries(deliveries));
	}

	/** The deliveries for these sender ids, if they were already sent. */
	@Transactional(readOnly = true)
	public List<RecipientDeliveryDTO> findAlreadySentDeliveries(final String deliveryShareUuid,
			final List<SenderDeliveryDTO> senderDeliveries) {
		// Unlike sendDeliveryFromPartner, a missing or foreign share yields an empty list here
		// rather than an empty Optional.
		IDeliveryShare share = findShareOwnedByLoggedInUser(deliveryShareUuid);
		if (share == null) {
			return List.of();
		}
		return getAlreadySentDeliveries(share, senderDeliveries);
	}

	private List<RecipientDeliveryDTO> getAlreadySentDeliveries(IDeliveryShare share,
			List<SenderDeliveryDTO> senderDeliveries) {
		// looks up deliveries received for these sender delivery ids by the share's owner
		if (senderDeliveries.isEmpty()) {
			return List.of();
		}
		List<UUID> remoteDeliveryUuids = senderDeliveries.stream()
				.map(SenderDeliveryDTO::deliveryUuid)
				.toList();
		// The lookup is limited to the share owner's member uuid, so deliveries held by other
		// users with the same remote ids are not returned.
		String shareHolder = share.getOwner().getShareMember().getUuid();
		List<? extends IDelivery> alreadySent = deliveryRepository.findReceivedByRemoteDeliveryUuidIn(
				remoteDeliveryUuids, shareHolder);
		if (alreadySent.isEmpty()) {
			return List.of();
		}
		log.info("The sender resent deliveries we have already sent, answering with those rather than delivering again");
		// A single match is enough. If the sender resends ids A, B and C and only B was sent
		// before, the answer is every delivery of B's share, not B alone.
		return toRecipientDeliveries(everyDeliveryOfTheShareHolding(alreadySent));
	}

	/** All deliveries of the share holding the first of these deliveries, or the deliveries themselves. */
	private List<? extends IDelivery> everyDeliveryOfTheShareHolding(List<? extends IDelivery> alreadySent) {
		// Only the first match is used to find the share. The deliveries themselves are returned
		// when they have no extension or the share has no deliveries.
		List<? extends IDelivery> deliveries = deliveryShareExtensionRepository
				.findByDeliveryUuid(alreadySent.getFirst().getUuid())
				.map(DeliveryShareExtension::getDeliveryShare)
				.map(IDeliveryShare::getDeliveries)
				.orElse(List.of());
		return deliveries.isEmpty() ? alreadySent : deliveries;
	}

	/**
	 * Output order follows the iteration order of the given collection.
	 */
	private static List<RecipientDeliveryDTO> toRecipientDeliveries(Collection<? extends IDelivery> deliveries) {
		return deliveries.stream()
				.map((delivery) -> {
					IRecipient recipient = delivery.getRecipient();
					// Deliveries without a recipient are left out of the answer, so the result can
					// be shorter than the input.
					if (recipient == null) {
						return null;
					}
					return new RecipientDeliveryDTO(recipient.getAddress(),
							UUID.fromString(delivery.getUuid()));
				})
				.filter(Objects::nonNull)
				.toList();
	}

	/** The share with this id, but only if the logged-in user owns it. */
	private @Nullable IDeliveryShare findShareOwnedByLoggedInUser(String deliveryShareUuid) {
		IDeliveryShare share = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
		if (share == null) {
			log.warn("Delivery share [{}] does not exist", deliveryShareUuid);
			return null;
		}
		// Unlike findShareRegisteredFor, a missing login is an error here, not an empty result.
		String loggedInUserUuid = findLoggedInUser.findLoggedInUserUuid()
				.orElseThrow(() -> new IllegalStateException("No logged-in user"));
		// A share that exists but belongs to another user is logged and treated like a missing
		// one.
		if (!share.getOwner().getShareMember().getUuid().equals(loggedInUserUuid)) {
			log.warn("User [{}] does not have access to delivery share [{}]",
					loggedInUserUuid, deliveryShareUuid);
			return null;
		}
		return share;
	}

	@Transactional(rollbackFor = Exception.class)
	public IDeliveryShare createDelivery(final String subject, final String message, final int securityLevel,
			final String recipients, final int expirationPeriodDays, final boolean isSecuFormDelivery,
			@NonNull final PlaintextPassword plaintextPassword)
			throws InviteUserToShareException,
			RecipientNotAllowedException, NoRecipientsForShareAvailableException,
			ExternalUsersHaveNoSecuPassSetException {
		// The period in days is turned into milliseconds before the share is saved with it.
		long expirationPeriodTimestamp = DateTimeUtil.daysToMillis(expirationPeriodDays);

		List<String> recipientAddresses = parseRecipientAddresses(recipients);

		// Recipients are checked before the share is saved; a rejected address throws before any
		// share or delivery is written. The last argument is true only for security level 20 and
		// above.
		deliveryManager.checkRecipients(recipientAddresses, findLoggedInUser.findLoggedInUser(), false,
				securityLevel >= 20);

		IDeliveryShare deliveryShareHeader = shareManager
				.createAndSaveDeliveryShare(securityLevel, expirationPeriodTimestamp, isSecuFormDelivery, plaintextPassword);

		// Deliveries are registered against the saved share, so this step must follow
		// createAndSaveDeliveryShare.
		deliveryManager.registerDeliveries(deliveryShareHeader, subject, message, recipientAddresses);

		return deliveryShareHeader;
	}

	/**
	 * Same steps as the overload above; only the password type handed to the share manager
	 * differs.
	 */
	@Transactional(rollbackFor = Exception.class)
	public IDeliveryShare createDelivery(final String subject, final String message, final int securityLevel,
			final String recipients, final int expirationPeriodDays, final boolean isSecuFormDelivery,
			@NonNull final HashedPassword hashedPassword)
			throws InviteUserToShareException,
			RecipientNotAllowedException, NoRecipientsForShareAvailableException,
			ExternalUsersHaveNoSecuPassSetException {
		long expirationPeriodTimestamp = DateTimeUtil.daysToMillis(expirationPeriodDays);

		List<String> recipientAddresses = parseRecipientAddresses(recipients);

		deliveryManager.checkRecipients(recipientAddresses, findLoggedInUser.findLoggedInUser(), false,
				securityLevel >= 20);

		IDeliveryShare deliveryShareHeader = shareManager
				.createAndSaveDeliveryShare(securityLevel, expirationPeriodTimestamp, isSecuFormDelivery, hashedPassword);

		deliveryManager.registerDeliveries(deliveryShareHeader, subject, message, recipientAddresses);

		return deliveryShareHeader;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public IDeliveryShare createDeliveryAndAuthorizeUploadTicket(final String subject, final String message,
			final int securityLevel, final String recipients, final int expirationPeriodDays,
			final String clientIdentifier, final String password) throws Exception {
		// The namespace is resolved before the setting check, so a bad client identifier fails
		// first.
		String namespace = getNamespace(clientIdentifier);
		if (!loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.level1.passwordProtection.enabled")) {
			throw new IllegalStateException("Level 1 password protection is disabled");
		}

		// The password must match the policy regex from configuration; if it does not, an
		// IllegalArgumentException is thrown before any share exists.
		IDeliveryShare deliveryShare = createDelivery(subject, message, securityLevel, recipients, expirationPeriodDays,
				false,
				PlaintextPassword.from(password, loadConfigService.loadValueString("dravanix.delivery.lvl1.password.policy.regex"))
						.getOrElseThrow(() -> new IllegalArgumentException("Password does not match password policy")));

		// The upload ticket is authorized for the new share at the requested security level inside
		// the same transaction.
		getTicketManager().createAndAuthorizeTransferTicketForDelivery(deliveryShare, securityLevel, namespace);

		return deliveryShare;
	}

	public List<String> parseRecipientAddresses(final String recipients) {
		String[] recipientAddresses = recipients.split(RECIPIENT_SEPARATOR);
		log.debug("Parsing, splitting and validating #{} recipient(s)", recipientAddresses.length);

		for (String emailAddress : recipientAddresses) {
			// The first invalid address aborts the whole parse, so no partial list is ever
			// returned.
			if (!ValidationUtil.isEmailValid(emailAddress)) {
				throw new EmailValidationException(emailAddress);
			}
		}

		// Arrays.asList returns a fixed-size list backed by the array; adding or removing elements
		// throws.
		return Arrays.asList(recipientAddresses);
	}

	private IRestTransferTicketManager getTicketManager() {
		return ticketManager;
	}

	public void setTicketManager(IRestTransferTicketManager ticketManager) {
		this.ticketManager = ticketManager;
	}

	/** Publishes an exchange between the originator's email domain and the peer of this delivery share. */
	private void recordExchange(UUID peerUuid, String deliveryShareUuid) {
		// The originator's address is reduced to its email domain. When either the domain or the
		// peer cannot be found, nothing is published and no error is raised.
		Optional<EmailDomain> originatorDomain = deliveryExternalSenderManager.findOriginatorAddress(deliveryShareUuid)
				.flatMap(EmailDomain::ofAddress);
		Optional<NetworkPeer> peer = networkPeers.getByUuid(PeerId.from(peerUuid));
		if (originatorDomain.isEmpty() || peer.isEmpty()) {
			return;
		}
		// The event carries the time of this call, not the time the deliveries were created.
		eventPublisher.publishEvent(PeerExchanged.received(originatorDomain.get().getValue(), peer.get().url(),
				Instant.now()));
	}

}
