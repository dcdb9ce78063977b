/*
 * Runs the inherited deletion in bounded batches. New work stops once counter reaches
 * batchSizeLimit or the clock passes runUntil. Each deleteNode call adds file sizes to
 * deletedBytes and counts one node. At the limit, deleteNodeInternal leaves non-file nodes in
 * place and counts them as skipped, and a folder that still has children is set to state 20 so a
 * later run picks it up again. While runUntil lies in the future, the counter setters are ignored.
 */
package com.dravanix.server.manager.share;

import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.IFolder;
import com.dravanix.model.INode;
import com.dravanix.secumails.domain.download.model.DeliveryEvents;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.manager.access.IAccessDescriptorManager;
import com.dravanix.server.manager.deliverable.IDeliverableManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.persistence.misc.IShareMembershipRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.node.INodeRepository;
import com.dravanix.server.persistence.node.ISubmitShareRepository;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("deleteShareManager")
public class DeleteShareManagerImpl extends DeleteShare {
  /**
   * By default a run stops after 100 counted deleteNode calls.
   */
  private int batchSizeLimit = 100;
  @Getter
  @Setter
  private Instant runUntil = Instant.EPOCH;
  @Getter
  private int counter = 0; // total deleted, including skipped.
  @Getter
  private int skipped = 0;
  @Getter
  private long deletedBytes = 0L;

  public DeleteShareManagerImpl(IDownloadTicketRepository downloadTicketRepository,
                                IUploadTicketRepository uploadTicketRepository,
                                INodeRepository nodeRepository,
                                IFileNodeRepository fileNodeRepository,
                                IAccessDescriptorManager accessDescriptorManager,
                                IDeliverableManager deliverableManager,
                                FindChildren findChildren,
                                ILoggedInUserRetriever loggedInUserRetriever,
                                IShareMembershipRepository shareMembershipRepository,
                                ISubmitShareRepository submitShareRepository,
                                IDeliveryShareRepository deliveryShareRepository,
                                DomainEventPublisher domainEventPublisher,
                                DeliveryEvents deliveryEvents) {
    super(downloadTicketRepository, uploadTicketRepository, nodeRepository, fileNodeRepository,
            accessDescriptorManager, deliverableManager, findChildren, loggedInUserRetriever,
            shareMembershipRepository, submitShareRepository, deliveryShareRepository,
            domainEventPublisher, deliveryEvents);
  }

  @Override
  @Transactional
  public void deleteNode(INode node) {
    // Returning before super.deleteNode leaves the node untouched and uncounted.
    if (shouldStop()) {
      return;
    } else if (node instanceof IFolder folder && folder.getState() == 30) {
      /*
       * A folder already marked for deletion (state 30) is set back to state 20,
       * so that it is processed again.
       */
      folder.setState(20);
    }

    // Add size of file to the deleted bytes counter.
    if(node instanceof FileNode fileNode) {
      // File nodes never pass through deleteNodeInternal, so once past the check above a file is
      // always deleted and its length counted.
      this.deletedBytes += fileNode.getContentLength();
    }

    super.deleteNode(node);
    // The counter grows only after the node and everything below it are done. A folder with two
    // files adds 3: each file first, then the folder. With the limit at 100 and counter at 99, the
    // next node is still deleted and the counter reaches 100, after which the rest is stopped.
    counter++;
  }

  @Override
  protected void deleteNodeInternal(INode node) {
    if (shouldStop()) {
      // Reached for folders, shares and other non-file nodes; at the limit the node stays in place
      // and counts as skipped.
      log.info("Deletion limit reached for Node {} [{}]", ClassUtils.getSimpleName(node), node.getUuid());
      skipped++;
      return;
    } else if (nodeRepository.existsByParentUuid(node.getUuid())) {
      // A node that still has children, because an earlier child was stopped by the limit, is left
      // in place and counted as skipped.
      log.info("Node {} is not empty yet [{}]", ClassUtils.getSimpleName(node), node.getUuid());
      skipped++;
      return;
    }
    super.deleteNodeInternal(node);
  }

  @Override
  public List<INode> findChildren(String folderUuid) {
    if (shouldStop()) {
      // Only direct callers are affected, since the inherited recursion reads children from the
      // collaborator itself.
      return Collections.emptyList();
    }
    return super.findChildren(folderUuid);
  }

  private boolean shouldStop() {
    return counter >= batchSizeLimit || Instant.now().isAfter(runUntil);
  }

  @Override
  protected void deleteFolderChildrenRecursive(IFolder folder) {
    // The parent class sets state 30 before deleting children. If any child remains afterwards,
    // state 20 keeps the next run from skipping this folder as already deleted.
    super.deleteFolderChildrenRecursive(folder);
    // children left over: the folder is not marked as deleted
    if (nodeRepository.existsByParentUuid(folder.getUuid())) {
      folder.setState(20);
    }
  }

  public void setBatchSizeLimit(int batchSizeLimit) {
    // Setters for the batch counters are ignored during a run, so the limit and totals cannot be
    // reset while deletion is in progress.
    if (isLocked()) {
      return;
    }
    this.batchSizeLimit = batchSizeLimit;
  }

  public void setCounter(int counter) {
    if (isLocked()) {
      return;
    }
    this.counter = counter;
  }

  public void setDeletedBytes(long deletedBytes) {
    if (isLocked()) {
      return;
    }
    this.deletedBytes = deletedBytes;
  }

  public void setSkipped(int skipped) {
    if (isLocked()) {
      return;
    }
    this.skipped = skipped;
  }

  public boolean isLocked() {
    // Returns true only when runUntil has been moved off EPOCH and is still ahead. For example,
    // with runUntil set ten minutes ahead, the setters are blocked for those ten minutes and work
    // again afterwards.
    return runUntil != Instant.EPOCH && Instant.now().isBefore(runUntil);
  }
}
