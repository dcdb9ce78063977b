/*
 * A share: the root folder of a tree of files, owned by one member and shared with others. It
 * receives uploads and serves downloads, and its security level decides whether its content is
 * encrypted end to end.
 */
package com.dravanix.model;

import java.util.Set;

public interface IShare extends IFolder, IRecipient, ISender {

    /**
     * Why a user who may see a share cannot read it yet.
     */
    enum AccessDeniedReason {
        /**
         * An administrator reset the sender's SecuPass, so the sender has to release the keys
         * again.
         */
        SENDER_SECUPASS_RESET_BY_ADMIN,
        /**
         * The keys have not been released to the user yet.
         */
        WAITING_FOR_RELEASE
    }

    IShareMembership getOwner();

    Set<IShareMembership> getShareMemberships();

    int getSecurityLevel();

    boolean isEncrypted();

    /**
     * Milliseconds from creation until the share expires; zero or less means it never does.
     */
    long getExpirationPeriod();

    /**
     * Epoch milliseconds at which the share expires, meaningful only for a positive expiration
     * period.
     */
    long getExpirationDate();

    /**
     * Outcome of the last review of the share's files, one of the ReviewShareResult codes.
     */
    int getReviewResult();

    void setReviewResult(int reviewResult);
}
