/*
 * Records and releases users' access keys for accessibles, which are file nodes or delivery
 * messages addressed by a proxy uuid that may be a delivery share, message or file node uuid. A
 * release runs releaseAccessKey inside its own TransactionTemplate transaction. That step resolves
 * the accessible, stores or fills the user's access descriptor, then either commits the user's
 * share membership grant or notifies the delivery recipient. Once the transaction has committed, a
 * delivery share that could not yet be confirmed is re-checked. Other methods look up descriptors
 * for the logged-in user (marking message deliveries read), pending descriptors with recipient
 * emails, and the releasing user of an accessible.
 */
package com.dravanix.server.manager.key;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IAccessible;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IMessage;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.infrastructure.CreateAccessDescriptorFromPartner;
import com.dravanix.secumails.domain.delivery.infrastructure.FindReleasableAccessDescriptorUser;
import com.dravanix.server.manager.delivery.AnnounceDeliveryOnceAccessible;
import com.dravanix.server.manager.delivery.FindDeliveryByShareAndRecipient;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.delivery.IsDeliveryMessageReadable;
import com.dravanix.server.manager.delivery.SendNowAccessibleDelivery;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Message;
import com.dravanix.server.persistence.delivery.IMessageRepository;
import com.dravanix.server.persistence.misc.IAccessDescriptorRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.CreationAwareService;
import com.dravanix.util.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * {@link IKeyManager Key manager} implementation.
 * 
 */
@Log4j2
@Service("keyManagerImpl")
@RequiredArgsConstructor
public class KeyManagerImpl implements IKeyManager, CreateAccessDescriptorFromPartner,
		FindReleasableAccessDescriptorUser {

	private final IUserRepository userRepository;
	private final FindLoggedInUser findLoggedInUser;
	private final IDeliveryManager deliveryManager;
	private final FindDeliveryByShareAndRecipient findDeliveryByShareAndRecipient;
	private final SendNowAccessibleDelivery sendNowAccessibleDelivery;
	private final IShareManager shareManager;
	private final FindChildren findChildren;
	private final IAccessDescriptorRepository accessDescriptorRepository;
	private final IDeliveryShareRepository deliveryShareRepository;
	private final IShareRepository shareRepository;
	private final IMessageRepository messageRepository;
	private final IFileNodeRepository fileNodeRepository;
	private final CreationAwareService creationAwareService;
	/**
	 * Wraps releaseAccessKey in a transaction of its own, so the delivery re-check runs only after
	 * the key has been committed.
	 */
	private final TransactionTemplate transactionTemplate;
	private final AnnounceDeliveryOnceAccessible announceDeliveryOnceAccessible;
	private final IsDeliveryMessageReadable isDeliveryMessageReadable;


	/**
	 * Looks up the descriptor by user, accessible and public key hash. If none exists, it creates
	 * one. If one exists with a null key, it fills that key. If one exists with a key already set,
	 * it leaves it untouched and returns it with keyAlreadyReleased set to true. Only the first
	 * two cases reach save.
	 */
	private StoredAccessDescriptor createAccessDescriptorForAccessibleUuid(final String recipientUuid,
			final String sealerAccessKey, final String accessKeyPublicKeyHash, final String accessibleUuid) {
		final String recipientKey = accessKeyPublicKeyHash;
		IAccessDescriptor accessDescriptor = accessDescriptorRepository
				.findFirstByUserUuidAndAccessibleUuidAndPublicKeyHash(recipientUuid, accessibleUuid, recipientKey);
		// A missing descriptor is built from the validated key, with creation data set before
		// saving.
		if (accessDescriptor == null) {
			final LegacyAccessKey recipientAccessKey = validateAccessKeyForRecipient(recipientUuid, sealerAccessKey,
					recipientKey);
			accessDescriptor = new AccessDescriptor(recipientUuid, recipientAccessKey.value(), recipientKey,
					accessibleUuid);
			this.creationAwareService.setCreationData((AccessDescriptor) accessDescriptor);
		} else {
			// A null key marks a pending descriptor; only that case falls through to have its key
			// filled.
			if (accessDescriptor.getAccessKey() != null) {
				if (!Objects.equals(accessDescriptor.getAccessKey(), sealerAccessKey)) {
					log.warn(
							"Ignored attempt to replace the populated access key of descriptor [{}] for user [{}] and accessible [{}]",
							accessDescriptor.getUuid(), recipientUuid, accessibleUuid);
				}
				// an already populated key is never replaced, so nothing is stored
				return new StoredAccessDescriptor(accessDescriptor, true);
			}
			accessDescriptor.setAccessKey(
					validateAccessKeyForRecipient(recipientUuid, sealerAccessKey, recipientKey).value());
		}
		// One save covers both the newly built descriptor and the existing one whose key was just
		// set.
		this.accessDescriptorRepository.save((AccessDescriptor) accessDescriptor);
		log.debug("Created access descriptor [{}] for user '{}' and accessible [{}]", accessDescriptor.getUuid(),
				recipientUuid, accessibleUuid);
		return new StoredAccessDescriptor(accessDescriptor, false);
	}

	/**
	 * A null key value skips all checks, so a pending descriptor without a key can still be
	 * created. A non-null key requires that the recipient exists and that the given hash is
	 * non-blank and equals the recipient's current public key hash. For example, a stored hash h2
	 * with a passed hash h1 throws IllegalArgumentException, which rolls back the release.
	 */
	private LegacyAccessKey validateAccessKeyForRecipient(final String recipientUuid, final String sealerAccessKey,
			final String recipientKey) {
		final LegacyAccessKey recipientAccessKey = new LegacyAccessKey(sealerAccessKey);
		if (recipientAccessKey.value() == null) {
			return recipientAccessKey;
		}
		final IUser recipient = this.userRepository.findByUuid(recipientUuid);
		if (recipient == null || recipientKey == null || recipientKey.isBlank()
				|| !recipientKey.equals(recipient.getPublicKeyHash())) {
			throw new IllegalArgumentException(
					"Access key must reference the recipient's current public key hash");
		}
		return recipientAccessKey;
	}

	/**
	 * Same release as the interface method, with the returned descriptor discarded.
	 */
	public void createAccessDescriptor(String userUuid, String accessKey, String publicKeyHash,
			String accessibleProxyUuid) {
		createAccessDescriptorWithAccessibleProxyUuid(userUuid, accessKey, publicKeyHash, accessibleProxyUuid);
	}

	/**
	 * Any exception from the release rolls back the whole grant and propagates to the caller,
	 * whereas the post-commit re-check never throws a RuntimeException.
	 */
	@Override
	public IAccessDescriptor createAccessDescriptorWithAccessibleProxyUuid(String userUuid, String accessKey,
			String publicKeyHash, String accessibleProxyUuid) {

		// 1) Persist the access descriptor and the resulting share membership, delivery or
		// message accessibility in a transaction of its own.
		final Release release = Objects
				.requireNonNull(this.transactionTemplate
						.execute(status -> releaseAccessKey(userUuid, accessKey, publicKeyHash, accessibleProxyUuid)));
		// 2) Best-effort: the key is committed now, so a failing re-check must not
		// propagate.
		if (release.deliveryShareToRecheck() != null) {
			// Reached only when the release found a delivery share whose message was not yet
			// readable, or whose access the user did not yet have.
			recheckDeliveryAfterRelease(release.deliveryShareToRecheck(), userUuid);
		}
		return release.descriptor();
	}

	/**
	 * Runtime failures are logged and swallowed because the key release has already committed;
	 * errors that are not RuntimeExceptions still propagate.
	 */
	private void recheckDeliveryAfterRelease(final String deliveryShareUuid, final String userUuid) {
		try {
			this.announceDeliveryOnceAccessible.announceIfAccessible(deliveryShareUuid, userUuid);
		} catch (final RuntimeException e) {
			log.error("Re-check of delivery share [{}] for user [{}] failed after the key release committed; "
					+ "the user may not be told that the delivery is accessible", deliveryShareUuid, userUuid, e);
		}
	}

	/**
	 * Resolves the proxy uuid to the real accessible uuid first, so descriptors are always keyed
	 * by the accessible and never by the proxy. The proxy must resolve; an unknown uuid ends in a
	 * NullPointerException inside getAccessibleUuidForAccessibleProxyUuid and rolls back the
	 * transaction.
	 */
	private Release releaseAccessKey(String userUuid, String accessKey, String publicKeyHash, String accessibleUuidOrProxyUuid) {
		String accessibleUuid = getAccessibleUuidForAccessibleProxyUuid(accessibleUuidOrProxyUuid);
		StoredAccessDescriptor storedAccessDescriptor = createAccessDescriptorForAccessibleUuid(userUuid, accessKey,
				publicKeyHash, accessibleUuid);
		IAccessDescriptor accessDescriptor = storedAccessDescriptor.descriptor();
		if (storedAccessDescriptor.keyAlreadyReleased()) {
			// Idempotent redelivery: the key was already released before, so the
			// grants are not committed again.
			return new Release(accessDescriptor, null);
		}
		// Stays null unless a delivery share is found whose access or readability must be
		// confirmed after commit.
		String deliveryShareToRecheck = null;
		IAccessible accessible = getAccessibleForAccessibleProxyUuid(accessibleUuidOrProxyUuid);
		// For a file node, the share is looked up by node uuid and is expected to exist.
		if (accessible instanceof IFileNode) {
			IShare share = this.shareRepository.findByNodeUuid(accessibleUuid);
			// While the share requires redistribution for this user, the grant is kept pending.
			if (!this.shareManager.isShareRedistributionRequiredForUser(share.getUuid(), userUuid)) {
				// share invitation
				Set<IShareMembership> shareMemberships = share.getShareMemberships();
				log.info("#{} sharememberships are marked for access granting", shareMemberships.size());
				// Only the first membership whose member uuid equals the user is committed; if the
				// user has no membership, nothing is committed and the descriptor is still
				// returned.
				shareMemberships.stream().filter(membership -> membership.getShareMember().getUuid().equals(userUuid))
						.map(IUUIDAware::getUuid).findFirst().ifPresent(this.shareManager::commitGrantedAccessToShareMembership);
				// For a delivery share whose message the user still cannot read, the announcement
				// is deferred to the post-commit re-check.
				if (share instanceof IDeliveryShare
						&& !this.isDeliveryMessageReadable.isDeliveryMessageReadable(share, userUuid)) {
					deliveryShareToRecheck = share.getUuid();
				}
			}
		} else if (accessible instanceof IMessage) {
			// For a message, the delivery share is found through its delivery template message.
			IDeliveryShare deliveryShare = this.deliveryShareRepository
					.findByDeliveryTemplateMessageUuid(accessibleUuid);
			String deliveryShareUuid = deliveryShare.getUuid();
			// delivered / incoming message
			if (this.deliveryManager.hasUserAccessToShare(deliveryShareUuid, userUuid)) {
				// With access already confirmed, the recipient's delivery is looked up and the
				// notification is sent inside the release transaction.
				final IUser user = this.userRepository.findByUuid(userUuid);
				final IDelivery delivery = this.findDeliveryByShareAndRecipient
						.findDeliveryByShareAndRecipient(deliveryShare, user);
				log.debug("User [{}] has now access to delivery [{}]. Notifying recipient.", userUuid,
						delivery.getUuid());
				this.sendNowAccessibleDelivery.sendNowAccessibleDelivery(delivery);
			} else {
				// The recipient is told only once the re-check after the commit confirms access.
				deliveryShareToRecheck = deliveryShareUuid;
			}
		}
		// An accessible that is neither a file node nor a message gets its descriptor saved, but
		// no grant or notification follows.
		log.debug("Granted access by descriptor [{}] for user [{}] and accessible [{}]. Accessible type was '{}'",
				accessDescriptor.getUuid(), userUuid, accessibleUuidOrProxyUuid, accessible.getClass().getSimpleName());
		return new Release(accessDescriptor, deliveryShareToRecheck);
	}

	/**
	 * Internal holder for the release descriptor and the optional delivery share whose
	 * receiver re-check must be run after the release transaction has committed.
	 */
	private record Release(IAccessDescriptor descriptor, String deliveryShareToRecheck) {
	}

	/**
	 * keyAlreadyReleased is true only when an existing descriptor already carried a key, in which
	 * case nothing was saved.
	 */
	private record StoredAccessDescriptor(IAccessDescriptor descriptor, boolean keyAlreadyReleased) {
	}

	/**
	 * Returns the logged-in user's descriptor that has a non-null key for their current public key
	 * hash. If none is found, it falls back to a message lookup that uses the original uuid as a
	 * delivery share uuid. For a message, the delivery is marked read even when no descriptor is
	 * found, within the same transaction.
	 */
	@Override
	@Transactional
	public IAccessDescriptor findAccessDescriptorForAccessibleByAccessibleUuidAndLoggedInUser(
			String accessibleOrDeliveryShareUuid) {
		IUser user = this.findLoggedInUser.findLoggedInUser();
		String userUuid = user.getUuid();
		IAccessible accessible = getAccessibleForAccessibleProxyUuid(accessibleOrDeliveryShareUuid);
		Assert.notNull(accessible, "no accessible found for user [" + userUuid
				+ "] and given accessible or deliver share [" + accessibleOrDeliveryShareUuid + "]");
		String accessibleUuid = accessible.getUuid();
		String publicKeyHash = user.getPublicKeyHash();
		IAccessDescriptor accessDescriptor = this.accessDescriptorRepository
				.findFirstByUserUuidAndAccessibleUuidAndPublicKeyHashAndAccessKeyNotNull(userUuid, accessibleUuid,
						publicKeyHash);
		if (accessDescriptor == null) {
			// For delivered/incoming messages
			accessDescriptor = getAccessDescriptorForAccessibleUuidAndUserUuidFromMessages(accessibleOrDeliveryShareUuid,
					userUuid, publicKeyHash);
		}
		// Only the concrete Message type triggers marking; file nodes and other IMessage
		// implementations are left unchanged.
		if (accessible instanceof Message) {
			// mark the delivery read, telling whether the delivery share has children
			final IDeliveryShare share = this.deliveryShareRepository
					.findByDeliveryTemplateMessageUuid(accessibleUuid);
			final List<?> children = this.findChildren.findChildren(share.getUuid());
			// The second argument is true when the delivery share has at least one child.
			this.deliveryManager.markDeliveryRead(accessibleUuid, !children.isEmpty());
		}
		if (accessDescriptor == null) {
			log.warn("No access descriptor found for user [{}] and accessible [{}]", user.getUuid(),
					accessible.getUuid());
		} else {
			log.debug("Found access descriptor [{}] for user [{}] and accessible [{}]", accessDescriptor.getUuid(),
					user.getUuid(), accessible.getUuid());
		}
		return accessDescriptor;
	}

	/**
	 * Checks file releasers first, then message releasers by share uuid, then by message uuid. For
	 * files, the first listed uuid wins. A stored value that is not a valid UUID is logged and
	 * yields empty instead of throwing.
	 */
	@Transactional(readOnly = true)
	public Optional<UUID> findReleaserUserByProxyAccessibleUuid(UUID accessibleUuid) {
		String accessibleUuidString = accessibleUuid.toString();
		// Check if it's a file layerProxy (node UUID)
		List<String> fromFile = this.accessDescriptorRepository
				.findReleaserUserUuidForFile(accessibleUuidString);
		if (!fromFile.isEmpty()) {
			try {
				return Optional.of(UUID.fromString(fromFile.getFirst()));
			} catch (IllegalArgumentException e) {
				log.error("Invalid UUID format found for file releaser: {}", fromFile.getFirst());
				return Optional.empty();
			}
		}
		// Check if it's a message layerProxy (share UUID or message UUID)
		Optional<String> fromMessage = this.accessDescriptorRepository
				.findReleaserUserUuidForMessageByShareUuid(accessibleUuidString);
		if (fromMessage.isEmpty()) {
			fromMessage = this.accessDescriptorRepository
					.findReleaserUserUuidForMessageByMessageUuid(accessibleUuidString);
		}
		if (fromMessage.isPresent()) {
			try {
				return Optional.of(UUID.fromString(fromMessage.get()));
			} catch (IllegalArgumentException e) {
				log.error("Invalid UUID format found for message releaser: {}", fromMessage.get());
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * A null user throws IllegalStateException. The cheap existence check avoids both list queries
	 * when nothing is pending, and the result lists file descriptors before message descriptors.
	 */
	@Override
	public List<IAccessDescriptor> findPendingAccessDescriptorsForLoggedInUser(IUser loggedInUser) {
		if (loggedInUser == null) {
			throw new IllegalStateException("Could not find logged in user.");
		}
		if (hasPendingAccessDescriptors(loggedInUser.getUuid())) {
			var fileDescriptors = this.accessDescriptorRepository
					.findAllFileAccessDescriptorsByUserUuidAndPendingAndReleasable(loggedInUser.getUuid());
			log.debug("Found #{} pending file access descriptors for logged in user [{}]",
					CollectionUtils.size(fileDescriptors), loggedInUser.getUuid());

			var messageDescriptors = this.accessDescriptorRepository
					.findAllMessageAccessDescriptorsByUserUuidAndPendingAndReleasable(loggedInUser.getUuid());
			log.debug("Found #{} pending message access descriptors for logged in user [{}]",
					CollectionUtils.size(messageDescriptors), loggedInUser.getUuid());

			List<IAccessDescriptor> result = new ArrayList<>(fileDescriptors);
			result.addAll(messageDescriptors);
			return result;
		}
		return List.of();
	}

	/**
	 * Like {@link #findPendingAccessDescriptorsForLoggedInUser(IUser)} but
	 * augments each descriptor with the recipient's email address (via a single
	 * batch lookup over all descriptors).
	 */
	@Override
	public List<IAccessDescriptor> findPendingAccessDescriptorsWithEmailForLoggedInUser(IUser loggedInUser) {
		return enrichAccessDescriptorsWithEmails(findPendingAccessDescriptorsForLoggedInUser(loggedInUser));
	}

	/**
	 * Collects the distinct user uuids, fetches their addresses in one batch query, and sets the
	 * email on each descriptor in place. Null addresses are filtered out because Collectors.toMap
	 * rejects null values. Descriptors without an address keep their current email, and two
	 * descriptors for the same user share one lookup entry.
	 */
	private @NonNull List<IAccessDescriptor> enrichAccessDescriptorsWithEmails(
			List<IAccessDescriptor> combinedAccessDescriptors) {
		var userUuids = combinedAccessDescriptors.stream()
				.map(IAccessDescriptor::getUserUuid)
				.distinct()
				.toList();
		var emailsByUserUuid = this.userRepository.findUuidAndAddressByUuidIn(userUuids).stream()
				.filter(userDto -> userDto.getAddress() != null)
				.collect(Collectors.toMap(IUserRepository.UserUuidAndAddress::getUuid,
						IUserRepository.UserUuidAndAddress::getAddress));
		return combinedAccessDescriptors.stream()
				.map(accessDescriptor -> {
					String email = emailsByUserUuid.get(accessDescriptor.getUserUuid());
					if (email != null) {
						accessDescriptor.setUserEmail(email);
					}
					return accessDescriptor;
				})
				.toList();
	}

	private boolean hasPendingAccessDescriptors(String userUuid) {
		return this.accessDescriptorRepository.hasPendingReleasableAccessDescriptors(userUuid);
	}

	private IAccessDescriptor getAccessDescriptorForAccessibleUuidAndUserUuidFromMessages(
			final String accessibleUuid, final String userUuid, final String publicKeyHash) {
		return this.accessDescriptorRepository.findForMessagesByDeliveryShareUuidAndUserUuidAndPublicKeyHash(
				accessibleUuid, userUuid, publicKeyHash);
	}

	/**
	 * Resolution order is delivery share first, mapped to its template message, then message, then
	 * file node. The method returns null when none of them matches.
	 */
	private IAccessible getAccessibleForAccessibleProxyUuid(final String uuid) {
		// TODO: make getAccessible for node uuid available ?
		IDeliveryShare deliveryShare = this.deliveryShareRepository.findByUuid(uuid);
		IAccessible accessible;
		if (deliveryShare == null) {
			// hm so delivery share uuid was not correct. so try message or file
			accessible = this.messageRepository.findByUuid(uuid);
			if (accessible == null) {
				// neither a delivery share nor a message, so try a file node
				accessible = this.fileNodeRepository.findByUuid(uuid);
			}
		} else {
			accessible = deliveryShare.getDeliveryTemplate().getMessage();
		}
		return accessible;
	}

	/**
	 * Unlike getAccessibleForAccessibleProxyUuid, this throws a NullPointerException when the uuid
	 * resolves to nothing.
	 */
	private String getAccessibleUuidForAccessibleProxyUuid(final String uuid) {
		// TODO: make getAccessible for node uuid available ?
		return getAccessibleForAccessibleProxyUuid(uuid).getUuid();
	}

	/**
	 * An unresolvable proxy yields false. Otherwise the result is true when the user holds a
	 * descriptor for the resolved accessible whose key is still null.
	 */
	@Transactional(readOnly = true)
	@Override
	public boolean hasPendingAccessDescriptorForAccessibleProxyUuid(String userUuid, String accessibleProxyUuid) {
		IAccessible accessible = getAccessibleForAccessibleProxyUuid(accessibleProxyUuid);
		if (accessible == null) {
			return false;
		}
		return this.accessDescriptorRepository.existsByUserUuidAndAccessibleUuidAndAccessKeyIsNull(userUuid, accessible.getUuid());
	}
}
