/*
 * Creates, looks up, describes and deletes shares, and manages their memberships and file nodes
 * through injected repositories and helper components. A delivery share is built with a checked
 * security level and expiration period, given an optional password, then saved, with any save
 * failure rewrapped. Memberships are activated in one place, changeStateToActive, which sets state
 * 30 and saves. Both the batch path and the per-member refresh path lead there. A file node is
 * inserted in a fixed order: filename policy check, collision-free renaming in the target folder,
 * segment registration, then linking to the folder's uuid and share id and saving.
 */
package com.dravanix.server.manager.share;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.exception.FileNotAllowedException;
import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.ValidationException;
import com.dravanix.model.IEntity;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IShareMembership;
import com.dravanix.model.IUser;
import com.dravanix.server.info.DeliveryShareInfo;
import com.dravanix.server.info.IDeliveryShareInfo;
import com.dravanix.server.manager.access.IAccessDescriptorManager;
import com.dravanix.server.manager.delivery.CheckAndSendDeliveriesNotification;
import com.dravanix.server.manager.delivery.FindDeliveryShareByUuid;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.transfer.ISegmentSizeManager;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.HashedPassword;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.Node;
import com.dravanix.server.model.PlaintextPassword;
import com.dravanix.server.model.SecuFormShare;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.IFolderRepository;
import com.dravanix.server.persistence.node.INodeRepository;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.ShareExpirationInformer;
import com.dravanix.service.CreationAwareService;
import com.dravanix.user.domain.policy.infrastructure.FilenamePolicyCheckerService;
import com.dravanix.util.Assert;
import com.dravanix.util.DateTimeUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("shareManager")
public class ShareManagerImpl implements IShareManager 
{
    /**
     * Assertion message shared by lookups that need the current user.
     */
    private static final String LOGGEDIN_USER_NOT_NULL = "Logged in user must not be null!";
    /**
     * Tail added to a rejected value, giving for example "Given security level '15' not
     * supported!".
     */
    private static final String NOT_SUPPORTED = "' not supported!";

    /** Maximum number of attempts to find a free numbered name before using the random fallback. */
    static final int MAX_NUMBERED_NAME_ATTEMPTS = 100;

    /** Maximum length of a node name in characters. */
    static final int MAX_NODE_NAME_LENGTH = 255;

    /** Maximum number of attempts to find a free compact random marker before giving up. */
    private static final int MAX_COMPACT_NAME_ATTEMPTS = 10;

    /**
     * Collaborator fields. Each is assigned by its setter during wiring, and the rest of this
     * class only reads them.
     */
    private FindDeliveryShareByUuid findDeliveryShareByUuid;
    private IUserRepository userRepository;

    private IDeliveryRepository deliveryRepository;
    private IDeliveryShareRepository deliveryShareRepository;
    private FindLoggedInUser findLoggedInUser;
    private IAccessDescriptorManager accessDescriptorManager;
    private IFileNodeRepository fileNodeRepository;
    private IFolderRepository folderRepository;
    private INodeRepository nodeRepository;
    private ShareExpirationInformer shareExpirationInformer;
    private CheckAndSendDeliveriesNotification checkAndSendDeliveriesNotification;
    private PasswordEncoder passwordEncoder;
    private ISegmentSizeManager segmentSizeManager;
    private IShareMembershipRepository shareMembershipRepository;
    private IShareRepository shareRepository;
    private LoadConfigService loadConfigService;
    private FilenamePolicyCheckerService filenamePolicyCheckerService;
    private AddUsersToShare addUsersToShare;
    private FindChildren findChildren;
    private FindShareUuidByShareMembershipUuid findShareUuidByShareMembershipUuid;
    private CreationAwareService creationAwareService;
    private DeleteShare deleteShare;
    private SaveShare saveShare;


    @Override
    @Transactional
    public void activatePendingMembershipsAndNotifyCreators(String shareMemberUuid) {
        // The uuid is rejected when null or empty, before any repository call.
        Assert.notNullOrEmpty(shareMemberUuid, "Share member uuid must not be null or empty!");
        // An empty result makes both the notification loop and the activation step no-ops.
        final List<IShareMembership> activatable = shareMembershipRepository.findAllByShareMemberUuidAndNewState(shareMemberUuid);

        final IUser loggedInUser = findLoggedInUser.findLoggedInUser();

        for (final IShareMembership shareMembership : activatable) {
            final IUser creator;

            // A membership that records its creator notifies that user, loaded by uuid. Otherwise
            // the current user is passed as creator.
            if (shareMembership.getCreatedBy() != null) {
                creator = userRepository.findByUuid(shareMembership.getCreatedBy());
            }
            else {
                creator = loggedInUser;
            }

            // All notifications run before any state change. If one call throws, no membership in
            // this batch has been set active yet.
            checkAndSendDeliveriesNotification.checkNotifyAboutRedistributableE2EDelivery(creator, shareMembership.getShareMember());
        }

        // Activates and saves each loaded membership in list order.
        changeStateToActive(activatable);
    }

    /**
     * Package-private entry to single-membership activation, called by
     * refreshStateAndSendNotification for shares that aren't delivery shares.
     */
    void activateShareMembership(IShareMembership shareMembership) {
        changeStateToActive(shareMembership);
    }

    private void changeStateToActive(List<IShareMembership> shareMemberships) {
        shareMemberships.forEach(this::changeStateToActive);
    }

    /**
     * Every activation path ends here. The state is set before saving so the stored row carries
     * the new value.
     */
    private void changeStateToActive(final IShareMembership shareMembership) {
        // 30 = active membership state
        shareMembership.setState(30);
        // The cast needs the concrete ShareMembership type; any other IShareMembership
        // implementation fails with ClassCastException.
        shareMembershipRepository.save((ShareMembership) shareMembership);

        // Member id for the log line only. A membership without a member logs "N/A" instead of
        // throwing.
        String shareMemberName = shareMembership.getShareMember() == null ? "N/A" :
                String.valueOf(shareMembership.getShareMember().getUuid());
        log.info("Activated sharemembership [{}] for member [{}]", shareMembership.getUuid(), shareMemberName);
    }

    /**
     * Checks a file before it gets registered. This method
     * can be used to do some validation checks before saving a
     * file.
     *
     * @param file the file to be checked
     *
     * @throws FileNotAllowedException if there is something wrong with the given file
     */
    protected void checkFileName(final IFileNode file) throws FileNotAllowedException
    {
        // A node that is already stored skips the policy check entirely.
        if(file.getId() != null) // file was already known, so it was checked before
            return;

        // Check filename against blacklist
        final Optional<String> optionalMatchingPattern = filenamePolicyCheckerService.findViolatedPattern(file.getName());
        // Only the first violated blacklist pattern is reported, inside the exception message.
        if(optionalMatchingPattern.isPresent()) {
            throw new FileNotAllowedException("Cannot register file."
                    + " It is forbidden because of filename blacklist pattern '" + optionalMatchingPattern.get() + "'.");
        }
    }


    @Override
    @Transactional
    public void commitGrantedAccessToShareMembership(String shareMembershipUuid) {
        // Null or empty uuid fails before any lookup.
        Assert.notNullOrEmpty(shareMembershipUuid, "Share membership uuid must not be null or empty!");
        final IShareMembership shareMembership = this.shareMembershipRepository.findByUuid(shareMembershipUuid);
        // Fails fast with the uuid in the message when no membership matches.
        Assert.notNull(shareMembership, "No share membership found for uuid " + shareMembershipUuid);
        final IShare share = findShareUuidByShareMembershipUuid.findShareByShareMembershipUuid(shareMembershipUuid);

        // When the share can't be resolved, the membership is logged and left unsaved and
        // unchanged.
        if(share == null) {
            log.warn("No share found for share membership [{}], access not granted", shareMembershipUuid);
            return;
        }

        // The member is cast to IUser, so this path assumes the member is a user. The refresh may
        // activate the membership, or hand a delivery share on to AddUsersToShare.
        refreshStateAndSendNotification(share, (IUser) shareMembership.getShareMember(), shareMembership);

        log.info("Granting membership to share [{}] for user [{}]", share.getUuid(), shareMembership.getShareMember().getUuid());

        // Saved whenever the share was found, including when the refresh returned early without
        // changing anything.
        this.shareMembershipRepository.save((ShareMembership) shareMembership);
    }


    @Override
    @Transactional
    public IDeliveryShare createAndSaveDeliveryShare(int securityLevel, long expirationPeriod, boolean isSecuFormDelivery, HashedPassword hashedPassword)
    {
        // Level and expiration are validated before any password handling, so an invalid level
        // fails even when a password is given.
        IDeliveryShare deliveryShare = newDeliveryShare(securityLevel, expirationPeriod, isSecuFormDelivery);

        // SecuForm shares never get a password, and neither does a share whose password is null or
        // empty-valued. The hash is stored as given and isn't encoded again.
        if (!isSecuFormDelivery && hashedPassword != null && hashedPassword.getValue().isPresent()) {

            // hashedPassword is the hash of the plain text password
            deliveryShare.setPassword(hashedPassword);
        }

        // Persists through the shared save helper, which turns any failure into
        // ShareCreationException.
        return save(deliveryShare);
    }


    @Override
    @Transactional
    public IDeliveryShare createAndSaveDeliveryShare(int securityLevel, long expirationPeriod,
                                                                           boolean isSecuFormDelivery, PlaintextPassword plainPassword) {
        IDeliveryShare deliveryShare = newDeliveryShare(securityLevel, expirationPeriod, isSecuFormDelivery);

        // Same rules as the hashed overload: a password is set only for non-SecuForm shares with a
        // present value.
        if (!isSecuFormDelivery && plainPassword != null && plainPassword.getValue().isPresent()) {

            // A plaintext password is accepted only when this configuration flag is true.
            // Otherwise creation stops with IllegalStateException before anything is saved.
            if(!loadConfigService.loadValueBooleanPrimitive("dravanix.delivery.level1.passwordProtection.enabled"))
                throw new IllegalStateException("Level 1 password protection is disabled");

            // The share receives the plaintext together with the injected PasswordEncoder, so
            // encoding happens when the password is set.
            deliveryShare.setPassword(plainPassword, passwordEncoder);
        }

        return save(deliveryShare);
    }

    /**
     * <p>
     * Creates a new delivery share depending on given parameters.
     * </p>
     *
     * @param securityLevel the value of security flag to set
     * @param expirationPeriod the value of the expiration date to set to delivery share to create
     * @param isSecuFormDelivery whether a SecuForm share is created instead of a plain delivery share
     */
    private IDeliveryShare newDeliveryShare(int securityLevel, long expirationPeriod, boolean isSecuFormDelivery) {
        // Accepts exactly 0, 10, 20 and 30. For example, 25 fails the modulo test, while 40 and
        // -10 fail the range test, and each is rejected with IllegalArgumentException.
        if (!(securityLevel >= 0 && securityLevel <= 30 &&
                securityLevel % 10 == 0)) {
            throw new IllegalArgumentException("Given security level '" + securityLevel + NOT_SUPPORTED);
        }

        // Replaces the caller's period with the validated one. For example, 0 becomes the
        // configured maximum when expiration is enabled, and any input becomes 0 when it is
        // disabled.
        expirationPeriod = validateExpirationPeriod(expirationPeriod);

        // A fresh random uuid for every new share; it isn't compared with existing shares here.
        final String uuid = UUID.randomUUID().toString();

        // The flag only chooses the concrete class; both receive the same uuid, level and
        // validated period.
        return isSecuFormDelivery ? new SecuFormShare(uuid, securityLevel, expirationPeriod) :
                new DeliveryShare(uuid, securityLevel, expirationPeriod);
    }

    private IDeliveryShare save(IDeliveryShare deliveryShare) {
        try {
            // Any failure during saving, checked or unchecked, is rewrapped with the share name
            // and the original cause.
            return saveShare.saveShare(deliveryShare, true);
        }
        catch (Exception e) {
            throw new ShareCreationException("Unable to create delivery share [" + deliveryShare.getName() + "]", e);
        }
    }

    /**
     * Extract share info from given delivery share.
     *
     * @param deliveryShare to extract info from
     * @param fileCountNeeded to decide if file count must be retrieved
     * @return IDeliveryShareInfo{@link IDeliveryShareInfo}
     */
    protected IDeliveryShareInfo createDeliveryShareInfo(IDeliveryShare deliveryShare, boolean fileCountNeeded) {
        // A null share fails here, before the size query that would dereference it.
        Assert.notNull(deliveryShare, "DeliveryShare must not be null!");

        String shareUuid = deliveryShare.getUuid();
        long deliveryShareSize = findTotalSizeOfShare(deliveryShare);
        // -1 marks "not counted" when fileCountNeeded is false, which keeps it distinct from a
        // real count of zero.
        long fileCount = -1;
        if (fileCountNeeded) {
            fileCount = fileNodeRepository.countByShareId(deliveryShare.getId());
        }
        // 20 = active delivery state
        int activeDeliveries = Math.toIntExact(deliveryRepository.countByDeliveryShareUuidAndState(shareUuid, 20));
        // Both delivery counts go through Math.toIntExact, which throws ArithmeticException
        // instead of wrapping when a count exceeds int range.
        int recipientDeliveries = Math.toIntExact(deliveryRepository.countByDeliveryShareUuidAndRecipientNotNull(shareUuid));

        String createdDate = DateTimeUtil.getDateTime(deliveryShare.getCreatedDate());
        // Collects only the direct children looked up by the share uuid, not the whole tree.
        List<IFileNode> rootFileNodes = findChildren.findChildren(deliveryShare.getUuid());

        return new DeliveryShareInfo(deliveryShare, createdDate, deliveryShareSize, fileCount, rootFileNodes, activeDeliveries, recipientDeliveries);
    }

    @Override
    public IDeliveryShareInfo createDeliveryShareInfo(IDeliveryShare deliveryShare) {
        // The public variant always counts files.
        return createDeliveryShareInfo(deliveryShare, true);
    }

    @Override
    @Transactional
    public void deleteDeliveryShare(final String deliveryShareUuid) 
    {
        // Fails on a null or empty uuid before the lookup.
        Assert.notNullOrEmpty(deliveryShareUuid, "Delivery share uuid to delete must not be null!");

        IDeliveryShare deliveryShare = findDeliveryShareByUuid.findDeliveryShareByUuid(deliveryShareUuid);
        // Lookup and deletion both run inside this method's transaction.
        deleteShare.deleteDeliveryShare(deliveryShare);
    }


    @Override
    @Transactional
    public void deleteShareByFolderUuid(String rootFolderUuid) 
    {
        // findShareByFolder asserts that the folder uuid is non-empty before querying.
        IShare share = findShareByFolder(rootFolderUuid);
        deleteShare.deleteShare(share);
    }

    @Override
    public IDeliveryShare findDeliveryShare(final String deliveryShareId) {
        final IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        Assert.notNull(loggedInUser, "Cannot look up DeliveryShare for null user.");
        // Matches on both uuid and creator, so a share created by another user isn't returned for
        // this id.
        return deliveryShareRepository.findByUuidAndCreatedBy(deliveryShareId, loggedInUser.getUuid());
    }

    @Override
    public IFileNode findFileNodeByUuid(final String uuid)
    {
        return fileNodeRepository.findByUuid(uuid);
    }

    @Override
    public IFolder findFolderByUuid(final String uuid)
    {
        return folderRepository.findByUuid(uuid);
    }

    @Override
    @Transactional(readOnly = true)
    public String findOwnerUuidByShareUuid(final String shareUuid)
    {
        IShare share = shareRepository.findByUuid(shareUuid);
        // Each step tolerates a missing link: no share, no owner or no member all end in a null
        // result.
        IShareMembership owner = share != null ? share.getOwner() : null;
        IShareMember shareMember = owner != null ? owner.getShareMember() : null;
        String ownerUuid = shareMember != null ? shareMember.getUuid() : null;

        return ownerUuid;
    }

    @Override
    public IShare findShareByFolder(final String folderUuid) {
        Assert.notNullOrEmpty(folderUuid, "Folder uuid must not be null in order to look up corresponding Share.");

        return shareRepository.findByFolderUuid(folderUuid);
    }

    @Override
    public IShareMembership findShareMembershipByShareByLoggedInUser(String shareUuid) {
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        // Fails with the shared message when no user is logged in.
        Assert.notNull(loggedInUser, LOGGEDIN_USER_NOT_NULL);
        String loggedInUserUuid = loggedInUser.getUuid();
        return shareMembershipRepository.findByShareUuidAndShareMemberUuid(shareUuid, loggedInUserUuid);
    }

    @Override
    public long findTotalSizeOfShare(final IShare share) {
        // The share must be non-null, since its id is read directly.
        return shareRepository.findTotalSize(share.getId());
    }

    @Override
    public Map<Long, Long> findTotalSizeOfShares(final List<IShare> shares)
    {
        // Ids are collected in input order and sent in one query.
        List<Long> ids = shares.stream()
                               .map(IEntity::getId)
                               .toList();
        // The map is keyed by share id. Shares with no row in the result are simply absent, and
        // Collectors.toMap throws IllegalStateException if the result repeats a share id.
        return shareRepository.findTotalSizes(ids).stream()
                              .collect(Collectors.toMap(ShareSizeProjection::getShareId,
                                                        ShareSizeProjection::getTotalSize));
    }

    /**
     * Keeps returning the next name (e.g. Test(1)) in a sequence until
     * it returns a name that does not exist in the specified parent folder and
     * thus is unique.
     *
     * @param originalFileName the name to be renamed
     * @param parentFolderUuid the parent folder of the node to rename
     * @param nodeType the node type to rename
     * @return the unique name
     * @throws FileNotAllowedException if it was not possible to find a unique file name
     */
    String findUniqueFileName(final String originalFileName, final String parentFolderUuid, final Class<? extends INode> nodeType) throws FileNotAllowedException
    {
        Assert.notNullOrEmpty(parentFolderUuid, "Parent folder uuid must not be null or empty!");
        Assert.notNullOrEmpty(originalFileName, "File name must not be null or empty!");
        // A name that is free in the folder is returned unchanged, with no marker.
        if(!isNodeExists(originalFileName, parentFolderUuid, nodeType))
            return originalFileName;

        // Keep file name intact and create a unique marker to append
        final String extension = FilenameUtils.getExtension(originalFileName);
        // Example: "report.pdf" gives extension "pdf", suffix ".pdf" and base name "report". A
        // name with no extension gives an empty suffix, and the marker goes at the very end.
        final String extensionSuffix = StringUtils.isEmpty(extension) ? "" : "." + extension;
        final String baseName = FilenameUtils.removeExtension(originalFileName);
        // The marker, together with the possibly shortened base name, must fit beside the suffix
        // in 255 characters. For ".pdf" that is 251.
        final int maxMarkerLength = MAX_NODE_NAME_LENGTH - extensionSuffix.length();

        // Example: a 253-character extension gives a 254-character suffix and a budget of 1. That
        // can't hold "(1)", so the file is rejected at once.
        if(maxMarkerLength < "(1)".length()) {
            throw new FileNotAllowedException("Cannot register file. Its extension is too long to rename it to a unique name.");
        }

        // First look if a free numbered name can be found
        for(int i = 1; i <= MAX_NUMBERED_NAME_ATTEMPTS; i++) {
            // Tries "(1)" through "(100)". For "report.pdf" the first attempt is "report(1).pdf",
            // then "report(2).pdf", and so on.
            final String marker = "(" + i + ")";
            // Stops numbering early once the marker alone is longer than the budget. For example,
            // a budget of 4 allows "(1)" to "(9)" but not "(10)".
            if(marker.length() > maxMarkerLength)
                break;

            final String newFileName = nameWithMarker(baseName, marker, extensionSuffix);

            if(!isNodeExists(newFileName, parentFolderUuid, nodeType)) {
                return newFileName;
            }
        }

        log.debug("No free numbered file name in parent folder [{}], using a random suffix", parentFolderUuid);

        // Use a random UUID marker if it fits; it is taken as unique without a further check
        final String uuidMarker = "(" + UUID.randomUUID() + ")";
        // The UUID marker is 38 characters with its parentheses. It fits whenever the extension
        // suffix is at most 217 characters.
        if(uuidMarker.length() <= maxMarkerLength) {
            return nameWithMarker(baseName, uuidMarker, extensionSuffix);
        }

        // Use a compact random marker, since the maximum marker length cannot fit a full UUID marker
        for (int i = 0; i < MAX_COMPACT_NAME_ATTEMPTS; i++) {
            // 32 hex digits once the hyphens are removed.
            final String compactId = UUID.randomUUID().toString().replace("-", "");
            // The compact marker has no parentheses and is cut to the budget when that is under
            // 32. For example, a budget of 20 gives a 20-character hex marker with no room left
            // for the base name.
            final String nameWithMarker = nameWithMarker(baseName, compactId.substring(0, Math.min(maxMarkerLength, compactId.length())), extensionSuffix);

            // Unlike the UUID marker, each compact name is checked, for at most 10 random tries.
            if (!isNodeExists(nameWithMarker, parentFolderUuid, nodeType)) {
                return nameWithMarker;
            }
        }

        // Reached only when every numbered and compact attempt collided.
        throw new FileNotAllowedException("Cannot register file. No unique file name could be found.");
    }

    /**
     * Builds {@code prefix + marker + extension} so that the whole name stays within {@link #MAX_NODE_NAME_LENGTH},
     * truncating the prefix without splitting a surrogate pair when necessary.
     */
    private static String nameWithMarker(String prefix, String marker, String extension) {
        // Budget for the prefix. With marker "(1)" and ".txt" the prefix is kept to 248
        // characters. Callers here pass only markers within the budget, so this budget isn't
        // negative for them.
        return truncate(prefix, MAX_NODE_NAME_LENGTH - marker.length() - extension.length()) + marker + extension;
    }

    private static String truncate(String value, int maxLength) {
        // Values already within the limit are returned as the same string.
        if (value.length() <= maxLength) {
            return value;
        }
        // A negative limit is clamped to 0, giving an empty prefix.
        int end = Math.max(0, maxLength);
        // Example: with a limit of 248, if character 247 is a high surrogate, only 247 characters
        // are kept so the pair isn't split.
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
            // never cut inside a surrogate pair
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * Inserts the file into its new folder.
     *
     * @param newNode the node to register
     * @param targetParent the folder to insert the node into
     * @throws RegistrationException if there is something wrong with the given file
     * @return the saved node
     */
    protected INode insertNode(IFileNode newNode, IFolder targetParent) throws RegistrationException
    {
        // Both arguments are required before anything is logged or changed.
        Assert.notNull(newNode, "The node to insert must never be null!");
        Assert.notNull(targetParent, "Cannot insert into null! The target folder must never be null!");

        // Kept to tell afterwards whether the unique-name search renamed the node.
        final String originalFileName = newNode.getName();

        log.debug("Inserting {} [{}] to folder [{}]", newNode.getClass().getSimpleName(), newNode.getUuid(), targetParent.getUuid());

        // Checked before renaming, so a blacklisted name fails whether or not it collides.
        checkFileName(newNode);

        // The collision test is per node class and ignores case.
        String newName = findUniqueFileName(originalFileName, targetParent.getUuid(), newNode.getClass());
        newNode.setName(newName);

        // Only a renamed node is checked again, because the appended marker changes the name being
        // matched.
        if(!originalFileName.equals(newName)) {
            checkFileName(newNode);
        }

        // Sets the state and blocks per segment first. A failure there aborts before the node is
        // linked or saved.
        registerFile(newNode);

        // The parent must already be persisted, with both a uuid and a share id, because the node
        // copies them.
        Assert.notNullOrEmpty(targetParent.getUuid(), "Uuid of folder must not be null when adding children. The folder needs to be persistent before adding children.");
        Assert.notNull(targetParent.getShareId(), "Id of folder must not be null when adding children. The folder needs to be persistent before adding children.");

        // The node inherits its parent link and share id from the target folder, so it belongs to
        // the folder's share.
        newNode.setParentUuid(targetParent.getUuid());
        newNode.setShareId(targetParent.getShareId());
        // Creation data is filled in just before saving, after every check has passed.
        creationAwareService.setCreationData(newNode);

        // The cast needs the concrete Node type; other IFileNode implementations fail with
        // ClassCastException.
        nodeRepository.save((Node) newNode);
        return newNode;
    }


    @Override
    @Transactional
    public INode insertNode(final IFileNode newNode, String targetParentFolderUuid) throws RegistrationException
    {
        // If the folder lookup yields null, the assertion in the other overload rejects it.
        return insertNode(newNode, folderRepository.findByUuid(targetParentFolderUuid));
    }


    private boolean isNodeExists(final String originalFileName, final String rootFolderUuid, final Class<? extends INode> nodeType) {
        // The name match ignores case, so "Report.PDF" collides with an existing "report.pdf" of
        // the same node type.
        return nodeRepository.existsByNameIgnoreCaseAndParentUuid(originalFileName, rootFolderUuid, nodeType);
    }

    /**
     * Checks whether the user lacks access descriptors for any content of the share.
     * @param shareUuid Share to examine
     * @param userUuid User to examine
     * @return {@code true}, if redistribution is required, otherwise {@code false}
     */
    @Override
    public boolean isShareRedistributionRequiredForUser(final String shareUuid, final String userUuid) {
        // True when the user lacks descriptors for at least one item in the share.
        final boolean result = !accessDescriptorManager.hasUserAccessDescriptorsForAllInShare(userUuid, shareUuid);

        if (result) {
            log.info("Redistribution for user [{}] in share [{}] is required", userUuid, shareUuid);
        }

        return result;
    }


    @Override
    public Boolean isUserOwnerOfShare(String shareName, String userUuid)
    {
        // The share name is lowercased before the query, so a null name throws
        // NullPointerException.
        return shareRepository.isOwnerOfShareByShareNameAndUserUuid(shareName.toLowerCase(), userUuid);
    }


    @Override
    public IShareMembership lookupMembershipForUser(final IShare share, final String userUuid) {

        // Returns the repository's result for this share and member unchanged.
        return shareMembershipRepository.findByShareUuidAndShareMemberUuid(share.getUuid(), userUuid);
    }



    /**
     * Share membership state is re-evaluated and updated if required. Additionally, a notification is sent in case of
     * state change.
     *
     * @param share Share that is re-evaluated.
     * @param shareMember the member of the share
     * @param shareMembership the membership to re-evaluate
     */
    @Transactional
    public void refreshStateAndSendNotification(final IShare share, final IUser shareMember, final IShareMembership shareMembership) {
        // security level 20 and above is end-to-end encrypted
        boolean levelIsE2E = share.getSecurityLevel() >= 20;
        boolean userIsE2E = shareMember.isE2eEnabled();

        // For levels 20 and up, nothing happens unless the user is E2E-enabled and holds access
        // descriptors for all share content. Short-circuiting skips the descriptor query for users
        // who aren't E2E-enabled. Example: a level 10 share always proceeds, while a level 30
        // share whose user lacks a descriptor returns here.
        if(levelIsE2E && (!userIsE2E || !accessDescriptorManager.hasUserAccessDescriptorsForAllInShare(shareMember.getUuid(), share.getUuid())))
            return;

        // Delivery shares hand the whole refresh and notification to AddUsersToShare, and no
        // activation happens here.
        if(share instanceof IDeliveryShare deliveryShare)
            addUsersToShare.refreshStateOfDeliveriesAndSendNotification(deliveryShare, shareMember, shareMembership);
        else {
            // Activate membership
            boolean userMayActivateMembership = shareMember.getState() >= 40;
            // Other shares activate only when the user state is at least 40 and the membership
            // isn't already 30. For example, user state 30 leaves a new membership unchanged.
            boolean membershipOfNormalShareNotActivated = 30 != shareMembership.getState();

            if(userMayActivateMembership && membershipOfNormalShareNotActivated) {
                activateShareMembership(shareMembership);
            }
        }
    }

    /**
     * Checks the validity of the file and sets the value for blocksPerSegment.
     *
     * @param file the file to validate
     * @throws RegistrationException if there is something wrong with the given file
     */
    private void registerFile(final IFileNode file) throws RegistrationException
    {
        // Runs after the name checks and before the node is linked to its folder.
        log.debug("Registering file {} with length {} bytes", file.getUuid(), file.getContentLength());

        // Mark empty files directly as available
        if(file.getContentLength() == 0) {
            // Only zero-length files change state here; all others keep whatever state they
            // already have.
            file.setState(3);
        }

        try {
            // Derived from the content length and the manager's maximum segment size. Any
            // exception from either call becomes RegistrationException with the cause attached.
            file.setBlocksPerSegment(segmentSizeManager.calculateBlocksPerSegment(file.getContentLength(), segmentSizeManager.getMaxSegmentSize()));
        }
        catch (Exception e) {
            throw new RegistrationException("Could not register file, as the blocks per segment could not be calculated!", e);
        }
    }

    /**
     * Delivery share: Validates the given expiration period
     *
     * @param expirationPeriod the expiration period
     * @return the validated expiration period
     */
    protected long validateExpirationPeriod(long expirationPeriod) {
        // With expiration disabled, 0 is returned whatever the input.
        if (!shareExpirationInformer.isExpirationEnabled(Optional.empty())) {
            return 0;
        }

        // All three settings are read with an empty Optional.
        final boolean expirationCustomizable = shareExpirationInformer.isExpirationCustomizable(Optional.empty());
        final long defaultExpiration = shareExpirationInformer.getMaxExpirationTimeInMillis(Optional.empty());
        final long minExpiration = shareExpirationInformer.getMinExpirationTimeInMillis(Optional.empty());

        // Example with minimum 1000 and maximum 5000, not customizable: 0 and 5000 pass this test,
        // while 3000 is rejected here.
        if (!expirationCustomizable && expirationPeriod != defaultExpiration && expirationPeriod != 0) {
            throw new ValidationException(
                    "Can not validate expiration period of " + expirationPeriod,
                    "Custom expiration period is not allowed!",
                    "Not yet customizable but not zero, nor the default value of " + defaultExpiration
            );
        } else if (expirationPeriod == 0) {
            // 0 means "use the default", so it becomes the configured maximum, for example 5000.
            return defaultExpiration;
        } else if (expirationPeriod <= defaultExpiration && expirationPeriod >= minExpiration && expirationPeriod >= 0) {
            // In range and customizable: 3000 is returned as given. In the non-customizable case,
            // 5000 also ends here when it isn't below the minimum.
            return expirationPeriod;
        }

        // Reached for negative values and for values below the minimum or above the maximum, for
        // example 6000 or 500.
        throw new ValidationException(
                "Can not validate expiration period of " + expirationPeriod,
                "Expiration period for delivery share is invalid!",
                " Expiration period must be between '" + minExpiration + "' and '" + defaultExpiration + "'!"
        );
    }

    /**
     * The qualifier selects the bean named "accessDescriptorManager" when several implementations
     * exist.
     */
    @Autowired
    public void setAccessDescriptorManager(@Qualifier("accessDescriptorManager")
    										final IAccessDescriptorManager accessDescriptorManager) {
        this.accessDescriptorManager = accessDescriptorManager;
    }

    @Autowired
    public void setFindDeliveryShareByUuid(FindDeliveryShareByUuid findDeliveryShareByUuid) {
        this.findDeliveryShareByUuid = findDeliveryShareByUuid;
    }

    @Autowired
    public void setDeliveryRepository(IDeliveryRepository deliveryRepository) {
        this.deliveryRepository = deliveryRepository;
    }

    @Autowired
    public void setDeliveryShareRepository(IDeliveryShareRepository deliveryShareRepository) {
        this.deliveryShareRepository = deliveryShareRepository;
    }

    @Autowired
    public void setFileNodeRepository(IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    @Autowired
    public void setFolderRepository(IFolderRepository folderRepository) {
        this.folderRepository = folderRepository;
    }

    @Autowired
    public void setNodeRepository(INodeRepository nodeRepository) {
        this.nodeRepository = nodeRepository;
    }

    @Autowired
    public void setCheckAndSendDeliveriesNotification(CheckAndSendDeliveriesNotification checkAndSendDeliveriesNotification) {
        this.checkAndSendDeliveriesNotification = checkAndSendDeliveriesNotification;
    }

    @Autowired
    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    /**
     * The qualifier selects the bean named "segmentSizeManager".
     */
    @Autowired
    public void setSegmentSizeManager(@Qualifier("segmentSizeManager")
    										final ISegmentSizeManager segmentSizeManager) {
        this.segmentSizeManager = segmentSizeManager;
    }

    @Autowired
    public void setShareExpirationInformer(ShareExpirationInformer shareExpirationInformer) {
        this.shareExpirationInformer = shareExpirationInformer;
    }

    @Autowired
    public void setShareMembershipRepository(IShareMembershipRepository shareMembershipRepository) {
        this.shareMembershipRepository = shareMembershipRepository;
    }

    @Autowired
    public void setShareRepository(IShareRepository shareRepository) {
        this.shareRepository = shareRepository;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Autowired
    public void setFilenamePolicyCheckerService(FilenamePolicyCheckerService filenamePolicyCheckerService) {
        this.filenamePolicyCheckerService = filenamePolicyCheckerService;
    }

    @Autowired
    public void setAddUsersToShare(AddUsersToShare addUsersToShare) {
        this.addUsersToShare = addUsersToShare;
    }

    @Autowired
    public void setFindChildren(FindChildren findChildren) {
        this.findChildren = findChildren;
    }

    @Autowired
    public void setDeleteShare(DeleteShare deleteShare) {
        this.deleteShare = deleteShare;
    }

    @Autowired
    public void setSaveShare(SaveShare saveShare) {
        this.saveShare = saveShare;
    }

    @Autowired
    public void setFindShareUuidByShareMembershipUuid(FindShareUuidByShareMembershipUuid findShareUuidByShareMembershipUuid) {
        this.findShareUuidByShareMembershipUuid = findShareUuidByShareMembershipUuid;
    }

    @Autowired
    public void setCreationAwareService(CreationAwareService creationAwareService) {
        this.creationAwareService = creationAwareService;
    }

}
