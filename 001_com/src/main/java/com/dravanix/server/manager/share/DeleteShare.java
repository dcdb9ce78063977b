/*
 * Deletes shares, folders, files and share memberships by walking the node tree depth-first.
 * deleteShare removes the share's tickets and, for delivery shares, their delivery events, then
 * hands the share to deleteFolder. deleteFolder marks the folder with state 30, deletes each child
 * through deleteNode and then removes the folder node itself. deleteNode picks a handler by
 * runtime type, so nested folders and shares recurse back through it.
 * deleteFolderChildrenRecursive and deleteNodeInternal are protected so a subclass can bound or
 * skip work, and delivery share deletions publish a domain event, either singly or gathered into
 * one bulk event.
 */
package com.dravanix.server.manager.share;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.BulkDeliveryShareDeleted;
import com.dravanix.model.DeliveryShareDeleted;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.model.IShare;
import com.dravanix.model.IShareMembership;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.manager.access.IAccessDescriptorManager;
import com.dravanix.server.manager.deliverable.IDeliverableManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.model.Node;
import com.dravanix.server.model.ShareMembership;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.INodeRepository;
import com.dravanix.server.persistence.node.ISubmitShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;
import com.dravanix.util.Assert;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component
@RequiredArgsConstructor
public class DeleteShare {
  private final IDownloadTicketRepository downloadTicketRepository;
  private final IUploadTicketRepository uploadTicketRepository;
  /**
   * Protected so a subclass can query the node table directly, for example to check whether a node
   * still has children.
   */
  protected final INodeRepository nodeRepository;
  private final IFileNodeRepository fileNodeRepository;
  private final IAccessDescriptorManager accessDescriptorManager;
  private final IDeliverableManager deliverableManager;
  /**
   * The recursive deletion reads children from this collaborator directly, not through the public
   * findChildren method.
   */
  private final FindChildren findChildren;
  private final ILoggedInUserRetriever loggedInUserRetriever;
  private final IShareMembershipRepository shareMembershipRepository;
  private final ISubmitShareRepository submitShareRepository;
  private final IDeliveryShareRepository deliveryShareRepository;
  private final DomainEventPublisher domainEventPublisher;
  private final DeliveryEvents deliveryEvents;

  /**
   * This method deletes a share and all its corresponding download and upload tickets stored in the
   * database.
   *
   * @param share The share to delete, must not be null
   */
  @Transactional
  public void deleteShare(IShare share) {
    Assert.notNull(share, "Share to delete must not be null!");

    // state 30: node is already marked for deletion
    if (share.getState() == 30) {
      // Returning here also skips ticket and delivery event deletion. A share whose folder
      // recursion has already started, and so has state 30, is therefore handled only once.
      logNodeDeleted(share);
      return;
    }

    var stopWatch = StopWatch.createStarted();
    log.info("Deletion of share [{}] started.", share.getUuid());

    // delete all download tickets and upload tickets pointing to the target share
    var deletedDownloadTickets = downloadTicketRepository.deleteAllBySender(share);
    // Download tickets are matched with the share as sender and upload tickets with it as
    // recipient; the returned counts are only logged.
    var deletedUploadTickets = uploadTicketRepository.deleteAllByRecipient(share);
    log.info("Deleted #{} download tickets and #{} upload tickets for share [{}]",
        deletedDownloadTickets, deletedUploadTickets, share.getUuid());

    // Runs before deleteFolder, which ends by deleting the share's own node.
    if (share instanceof IDeliveryShare deliveryShare) {
      deleteDeliveryEventsForShare(deliveryShare);
    }

    // A share is deleted as a folder: first its children, then its own node. Nothing has changed
    // the state since the check above, so deleteFolder's own state-30 check passes.
    deleteFolder(share);

    stopWatch.stop();
    log.info("Deletion of share [{}] finished within {} seconds.", share.getUuid(),
        stopWatch.getTime(TimeUnit.SECONDS));
  }

  /**
   * A node without a type is logged as "not set" instead of failing on getSimpleName.
   */
  private void logNodeDeleted(INode node) {
    var type = node.getType() == null ? "not set" : node.getType().getSimpleName();
    log.info("Skipping deletion of node [{}, {}], because node is already marked for deletion.",
        node.getUuid(), type);
  }

  /**
   * An early return on state 30 stops the recursion from revisiting a folder that is already being
   * deleted higher up the call chain.
   */
  @Transactional
  public void deleteFolder(IFolder folder) {
    Assert.notNull(folder, "Folder to delete must not be null!");

    if (folder.getState() == 30) {
      logNodeDeleted(folder);
      return;
    }

    // iterate over direct children and delete all of them
    StopWatch stopWatch = StopWatch.createStarted();
    // Children go first so the folder node is removed only after everything below it has been
    // handled.
    deleteFolderChildrenRecursive(folder);

    // delete the folder
    deleteNodeInternal(folder);
    stopWatch.stop();
    log.debug("Deletion of folder [{}] finished in {} s", folder.getUuid(),
        stopWatch.getTime(TimeUnit.SECONDS));
  }

  /**
   * State 30 is set after the children are loaded but before any child is deleted. If a child path
   * reaches this folder again through deleteFolder or deleteShare, it returns at once instead of
   * looping.
   */
  protected void deleteFolderChildrenRecursive(IFolder folder) {
    var children = findChildren.findChildren(folder.getUuid());
    log.debug("Start deleting of #{} children for folder with uuid '{}' (parent is '{}')",
        CollectionUtils.size(children), folder.getUuid(), folder.getParentUuid());

    folder.setState(30);

    // now we delete each child recursively
    children.forEach(this::deleteNode);
  }

  /**
   * The order of the checks matters: IDeliveryShare is tested before IShare, and IShare before
   * IFolder, so the most specific handler wins. A delivery share tested as a plain IShare would
   * skip access descriptor removal and its deletion event.
   */
  @Transactional
  public void deleteNode(INode node) {
    logDeleteMessage(node);

    if (node instanceof FileNode fileNode) {
      deleteFileNode(fileNode);
    } else if (node instanceof IDeliveryShare deliveryShare) {
      deleteDeliveryShare(deliveryShare);
    } else if (node instanceof IShare share) {
      deleteShare(share);
    } else if (node instanceof IFolder folder) {
      deleteFolder(folder);
    } else {
      deleteNodeInternal(node);
    }
  }

  @Transactional
  public void deleteFileNode(IFileNode file) {
    Assert.notNull(file, "File to delete must not be null!");

    // Access descriptors and stored content are removed through their managers before the row is
    // deleted by UUID. If either call throws, the row delete is never reached.
    accessDescriptorManager.deleteAccessDescriptorsForFileNode(file);
    deliverableManager.deleteStorageForFile(file);

    log.info("Deleting FileNode [{}]", file.getUuid());
    fileNodeRepository.deleteByUuid(file.getUuid());
  }

  @Transactional
  public void deleteDeliveryShare(IDeliveryShare deliveryShare) {
    var deletedEvent = deleteDeliveryShareWithoutEventPublish(deliveryShare);
    // The event is published only after the whole share tree has been deleted.
    domainEventPublisher.publish(deletedEvent);
  }

  /**
   * Returns the event from deliveryShare.delete() instead of publishing it, so
   * deleteAllDeliverySharesByUser can collect several events into one bulk event.
   */
  @Transactional
  protected DeliveryShareDeleted deleteDeliveryShareWithoutEventPublish(
      IDeliveryShare deliveryShare) {
    Assert.notNull(deliveryShare, "Delivery share to delete must not be null!");

    log.info("Deleting delivery share [{}]", deliveryShare.getUuid());
    // Message access descriptors are removed for every delivery share except submit shares.
    if (!(deliveryShare instanceof ISubmitShare)) {
      accessDescriptorManager.deleteAccessDescriptorsForMessage(deliveryShare);
    }
    this.deleteShare(deliveryShare);

    // delete() is called last, after deleteShare has handled tickets, delivery events and the
    // folder tree, and its result becomes the deletion event.
    return deliveryShare.delete();
  }

  private void deleteDeliveryEventsForShare(IDeliveryShare deliveryShare) {
    for (var delivery : deliveryShare.getDeliveries()) {
      // Delivery UUIDs are held as strings and parsed here. UUID.fromString throws
      // IllegalArgumentException on a malformed value, which aborts the share deletion.
      var deletedEvents = deliveryEvents.deleteByDeliveryUuid(UUID.fromString(delivery.getUuid()));
      if (deletedEvents > 0) {
        log.info("Deleted #{} delivery events for delivery [{}]", deletedEvents, delivery.getUuid());
      }
    }
  }

  protected void deleteNodeInternal(INode node) {
    log.info("Deleting {} [{}]", ClassUtils.getSimpleName(node), node.getUuid());
    // The cast requires a Node instance; any other INode implementation fails with
    // ClassCastException.
    nodeRepository.delete((Node) node);
  }

  private void logDeleteMessage(INode node) {
    var type = node.getType() == null ? "not set" : node.getType().getSimpleName();
    // The logged-in user UUID is logged as null when no user is logged in.
    log.info("Starting deletion of {} [{}, {}]", type, node.getUuid(),
        loggedInUserRetriever.retrieveLoggedInUserUuid().orElse(null));
  }

  /**
   * A plain pass-through that subclasses may override; the recursive deletion does not call it.
   */
  public List<INode> findChildren(String folderUuid) {
    return findChildren.findChildren(folderUuid);
  }

  /**
   * Deletes all {@link ShareMembership}s of the user with the given uuid and removes them from
   * their shares.
   *
   * @param userUuid Identifies the user.
   */
  @Transactional
  public void deleteShareMembershipsByUser(String userUuid) {
    List<IShareMembership> shareMemberships =
        shareMembershipRepository.findAllByShareMemberUuid(userUuid);
    log.info("Found #{} ShareMemberships for deletion", CollectionUtils.size(shareMemberships));
    var stopWatch = StopWatch.createStarted();
    // Each membership goes through deleteShareMembership, which also detaches it from its share
    // and clears the owner reference where needed.
    shareMemberships.forEach(this::deleteShareMembership);
    stopWatch.stop();
    log.info("Deleted #{} ShareMemberships within {} ms", CollectionUtils.size(shareMemberships),
        stopWatch.getTime());
  }

  @Transactional
  public void deleteSubmitSharesByUser(String userUuid) {
    Assert.notNullOrEmpty(userUuid, "User uuid must not be null or empty!");
    // Only shares the user owns are deleted, each through deleteNode so the type dispatch applies.
    // A submit share that is also an IDeliveryShare therefore publishes its own single event.
    submitShareRepository.findAllByUserUuidAndIsOwnerTrue(userUuid).forEach(this::deleteNode);
  }

  @Transactional
  public void deleteAllDeliverySharesByUser(String userUuid) {
    Assert.notNullOrEmpty(userUuid, "User uuid must not be null or empty!");
    // toList runs the mapping eagerly, so every share is deleted before the single bulk event is
    // published. With no owned shares, a bulk event with an empty list is still published.
    List<DeliveryShareDeleted> deletedEvents = deliveryShareRepository
        .findAllByUserUuidAndIsOwnerTrue(userUuid).stream().map(this::deleteDeliveryShareWithoutEventPublish)
        .toList();

    var bulkDeleteEvent = BulkDeliveryShareDeleted.now(deletedEvents);
    domainEventPublisher.publish(bulkDeleteEvent);
  }

  @Transactional
  public void deleteShareMembership(IShareMembership shareMembership) {
    Assert.notNull(shareMembership, "Share membership to delete must not be null!");
    log.info("Deleting share membership [{}]", shareMembership.getUuid());

    // The cast requires the ShareMembership implementation, which is the one that exposes
    // getShare.
    var share = ((ShareMembership) shareMembership).getShare();

    // If the share membership is marked as owner, the owner reference is removed from the
    // share first.
    if (shareMembership.isOwner()) {
      share.setOwner(null);
    }

    // The membership is removed from the share's collection as well as from the repository, so the
    // loaded share no longer lists it.
    share.getShareMemberships().remove(shareMembership);
    shareMembershipRepository.delete((ShareMembership) shareMembership);
  }
}
