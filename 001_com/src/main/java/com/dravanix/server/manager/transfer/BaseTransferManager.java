/*
 * Common part of the upload and download transfer managers. It creates tickets through the
 * factory that supports the asked type, authorizes a ticket when it is resumed (the manager's own
 * user check, every supporting voter, for uploads the global and group quota) and commits it
 * between the subclass's before- and after-commit hooks. Each resumed ticket gets a segment
 * transfer cache in this manager's pool; a request borrows it exclusively and must return it.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IDelivery;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.quota.IQuotaManager;
import com.dravanix.server.manager.transfer.authorization.ITransferTicketAuthorizationVoter;
import com.dravanix.server.model.transfer.TransferTicket;
import com.dravanix.server.persistence.custom.ITransferTicketRepository;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.model.Segment;
import com.dravanix.server.transfer.ticket.ITransferTicketFactory;
import com.dravanix.transfer.ISegmentTransferCache;
import com.dravanix.transfer.SegmentTransferCache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
public abstract class BaseTransferManager implements ITransferManager {

    /**
     * Bytes a ticket's segment cache takes before the client has to commit them.
     */
    protected static final long COMMIT_THRESHOLD = 10L * 1024 * 1024;

    /**
     * Upload tickets at or below this state are authorized again on resume, download tickets only
     * while below it.
     */
    private static final int STATE_AUTHORIZED = 8;
    /**
     * Tickets at or above this state count as done: commit sets it, and the stale-cache sweep
     * drops their caches.
     */
    private static final int STATE_COMMITTED = 30;

    protected final ITransferTicketRepository transferTicketRepository;
    protected IServerEventPublisher serverEventPublisher;
    protected ILoggedInUserRetriever loggedInUserRetriever;
    private final List<ITransferTicketAuthorizationVoter> authVoters;
    private final List<ITransferTicketFactory> transferTicketFactories;
    private IQuotaManager quotaManager;
    private ISegmentRepository transferSegmentRepository;

    /**
     * One entry per ticket uuid, shared by every request thread of this manager; the concurrent
     * map lets them look up and add entries without outside locking.
     */
    private final Map<String, PooledCache> pool = new ConcurrentHashMap<>();

    /**
     * The lock marks a borrowed cache: the thread that holds it owns the cache until it returns
     * it, and removal refuses while it is held.
     */
    private record PooledCache(ISegmentTransferCache cache, ReentrantLock lock) {
    }

    protected BaseTransferManager(ITransferTicketRepository transferTicketRepository, IServerEventPublisher serverEventPublisher,
            List<ITransferTicketAuthorizationVoter> authVoters, List<ITransferTicketFactory> transferTicketFactories) {
        this.transferTicketRepository = transferTicketRepository;
        this.serverEventPublisher = serverEventPublisher;
        this.authVoters = authVoters;
        this.transferTicketFactories = transferTicketFactories;
    }

    protected abstract ITransferTicket doFindTransferTicketFromPersistenceLayer(String transferTicketUuid);

    protected abstract void handleBeforeCommit(String transferTicketUuid) throws TransferException;

    protected abstract void handleAfterCommit(String transferTicketUuid, ITransferTicket transferTicket);

    protected abstract void verifyLoggedInUser(ITransferTicket transferTicket) throws TransferException;

    @Override
    @Transactional
    public String createTransferTicket(Class<? extends ITransferTicket> ticketType) throws TransferException {
        // The first factory in list order that supports the type wins, so with several candidates
        // the injected order decides; none gives a TransferException naming the type.
        ITransferTicketFactory factory = transferTicketFactories.stream()
                .filter(candidate -> candidate.supportsTicket(ticketType))
                .findFirst()
                .orElseThrow(() -> new TransferException("No factory creates transfer tickets of type " + ticketType.getSimpleName()));
        // The factory gets the same 10 MiB (10,485,760 bytes) threshold the pooled caches use; the
        // uuid is answered only after the ticket is saved.
        ITransferTicket ticket = transferTicketRepository.save(factory.createTicket(COMMIT_THRESHOLD));
        log.debug("Created {} [{}]", ticketType.getSimpleName(), ticket.getUuid());
        return ticket.getUuid();
    }

    /**
     * An upload ticket is authorized anew on each resume, since files may have joined it: its
     * authorized length is unsettled while the quota is checked, so the quota doesn't count it
     * twice.
     */
    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void resumeTransferTicket(String transferTicketUuid) throws TransferException {
        ITransferTicket ticket = findTicket(transferTicketUuid);
        // A refusal here comes before this method changes the ticket's state or authorized length.
        authorize(ticket);
        // Example: an upload ticket in state 8 is checked against the quota on every resume, while
        // a download ticket in state 8 is skipped and keeps its authorized length.
        if (ticket instanceof IUploadTicket && ticket.getState() <= STATE_AUTHORIZED) {
            ((TransferTicket) ticket).setAuthorizedContentLength(-1);
            quotaManager.checkTransferTicketGlobalQuota(ticket);
            quotaManager.checkTransferTicketGroupsQuota(ticket);
            ((TransferTicket) ticket).setAuthorizedContentLength(quotaManager.getContentLengthLeftToTransferForTicket(ticket));
            ticket.setState(STATE_AUTHORIZED);
        } else if (ticket instanceof IDownloadTicket downloadTicket && ticket.getState() < STATE_AUTHORIZED) {
            ((TransferTicket) ticket).setAuthorizedContentLength(downloadTicket.getPlannedContentLength());
            ticket.setState(STATE_AUTHORIZED);
        }
        // Makes sure the ticket has a pooled cache; one already there is kept with whatever it
        // holds.
        pooledCache(transferTicketUuid);
    }

    @Override
    @Transactional(noRollbackFor = TransferException.class)
    public void commitTransfer(String transferTicketUuid) throws TransferException {
        // The user and the voters are checked again at commit, before the subclass hook runs.
        authorize(findTicket(transferTicketUuid));
        handleBeforeCommit(transferTicketUuid);
        // Read again after handleBeforeCommit, so the state and commit date go on the ticket as
        // the hook left it.
        ITransferTicket ticket = findTicket(transferTicketUuid);
        ticket.setState(STATE_COMMITTED);
        ((TransferTicket) ticket).setCommitDate(new Date());
        // A cache borrowed by another thread makes this throw, and handleAfterCommit then does not
        // run.
        removeSegmentCacheFromPool(transferTicketUuid);
        handleAfterCommit(transferTicketUuid, ticket);
    }

    @Override
    public void removeSegmentCacheFromPool(String transferTicketUuid) throws TransferCacheLockedException {
        PooledCache pooled = pool.get(transferTicketUuid);
        if (pooled == null) {
            return;
        }
        // tryLock does not wait: a cache another thread has borrowed is refused at once instead of
        // blocking the caller.
        if (!pooled.lock().tryLock()) {
            throw new TransferCacheLockedException("Segment cache of ticket [" + transferTicketUuid + "] is in use");
        }
        try {
            // Removing while the lock is held keeps any other thread from borrowing this cache
            // meanwhile; a later borrow for the uuid builds a new empty one.
            pool.remove(transferTicketUuid);
        } finally {
            pooled.lock().unlock();
        }
    }

    /**
     * A ticket deleted without its cache (in bulk, or by a cleanup) leaves the cache behind; it
     * goes here, as does the cache of a committed ticket.
     */
    @Override
    public int removeStaleSegmentCachesFromPool() {
        int removed = 0;
        // Iterates a snapshot of the keys, so removals inside the loop and entries added by other
        // threads don't disturb it.
        for (String transferTicketUuid : List.copyOf(pool.keySet())) {
            ITransferTicket ticket = doFindTransferTicketFromPersistenceLayer(transferTicketUuid);
            // Example: a ticket in state 8 keeps its cache; one in state 30, or one the repository
            // no longer finds, loses it.
            if (ticket != null && ticket.getState() < STATE_COMMITTED) {
                continue;
            }
            try {
                removeSegmentCacheFromPool(transferTicketUuid);
                removed++;
            } catch (TransferCacheLockedException e) {
                log.debug("Segment cache of ticket [{}] is in use, it stays", transferTicketUuid);
            }
        }
        return removed;
    }

    /**
     * Borrows the ticket's cache for the current thread; a ticket without one (not resumed since
     * the start) gets an empty one.
     */
    protected ISegmentTransferCache getSegmentTransferCacheFromPool(String transferTicketUuid) throws TransferCacheLockedException {
        PooledCache pooled = pooledCache(transferTicketUuid);
        // On success the calling thread holds the lock and must give the cache back through
        // returnSegmentTransferCacheToPool on that same thread, because the lock belongs to the
        // thread.
        if (!pooled.lock().tryLock()) {
            throw new TransferCacheLockedException("Segment cache of ticket [" + transferTicketUuid + "] is in use");
        }
        return pooled.cache();
    }

    protected void returnSegmentTransferCacheToPool(ISegmentTransferCache cache) {
        if (cache == null) {
            return;
        }
        PooledCache pooled = pool.get(cache.getTransferTicketUuid());
        // Only a lock this thread holds is released, so returning a cache that was never borrowed,
        // or whose entry was removed or replaced, does nothing instead of throwing
        // IllegalMonitorStateException.
        if (pooled != null && pooled.lock().isHeldByCurrentThread()) {
            pooled.lock().unlock();
        }
    }

    /**
     * Whether the logged-in user sent the delivery.
     */
    protected boolean isLoggedinUserSender(IDelivery delivery) {
        // With nobody logged in the uuid is null and the comparison answers false.
        String loggedInUserUuid = loggedInUserRetriever.retrieveLoggedInUserUuid().orElse(null);
        return delivery != null && delivery.getSender() != null && delivery.getSender().getUuid().equals(loggedInUserUuid);
    }

    /**
     * Whether the delivery's sender is also its recipient.
     */
    protected boolean isSenderRecipient(IDelivery delivery) {
        return delivery != null && delivery.getSender() != null && delivery.getRecipient() != null
                && delivery.getSender().getUuid().equals(delivery.getRecipient().getUuid());
    }

    private PooledCache pooledCache(String transferTicketUuid) {
        // computeIfAbsent is atomic on a ConcurrentHashMap, so parallel first requests for one
        // ticket share one entry; the new cache saves segments through the segment repository.
        return pool.computeIfAbsent(transferTicketUuid, uuid -> new PooledCache(
                new SegmentTransferCache(uuid, COMMIT_THRESHOLD, segment -> transferSegmentRepository.save((Segment) segment)),
                new ReentrantLock()));
    }

    private ITransferTicket findTicket(String transferTicketUuid) throws TransferException {
        ITransferTicket ticket = doFindTransferTicketFromPersistenceLayer(transferTicketUuid);
        if (ticket == null) {
            throw new TransferException("Transfer ticket [" + transferTicketUuid + "] not found");
        }
        return ticket;
    }

    private void authorize(ITransferTicket ticket) throws TransferException {
        // The subclass's user check runs first, then every voter that supports the ticket in list
        // order; the first one that throws stops authorization.
        verifyLoggedInUser(ticket);
        for (ITransferTicketAuthorizationVoter voter : authVoters) {
            if (voter.supportsTicket(ticket)) {
                voter.authorize(ticket);
            }
        }
    }

    public void setServerEventPublisher(IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }

    @Autowired
    public void setLoggedInUserRetriever(ILoggedInUserRetriever loggedInUserRetriever) {
        this.loggedInUserRetriever = loggedInUserRetriever;
    }

    @Autowired
    public void setQuotaManager(IQuotaManager quotaManager) {
        this.quotaManager = quotaManager;
    }

    @Autowired
    public void setTransferSegmentRepository(ISegmentRepository transferSegmentRepository) {
        this.transferSegmentRepository = transferSegmentRepository;
    }
}
