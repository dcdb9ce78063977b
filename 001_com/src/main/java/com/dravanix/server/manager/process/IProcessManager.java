/*
 * Declares the process manager contract. It creates, finds, consumes and deletes process and
 * authentication tickets for SecuForm and SubmitBox uploads, password resets, account unlocks,
 * email updates and dataroom invitations. It also computes ticket validity and expiration.
 */
package com.dravanix.server.manager.process;

import com.dravanix.model.IAuthenticationTicket;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.model.process.SecuFormSubmissionAuthTicket;
import com.dravanix.service.IProcessService;

import java.util.UUID;

public interface IProcessManager extends IProcessService {

    /**
     * 10 × 24 × 60 × 60 × 1000 gives 864,000,000 milliseconds; the L suffix makes the constant's
     * type long, matching the millisecond parameters below.
     */
    long SUBMIT_BOX_TICKET_FALLBACK_VALIDITY_MILLIS = 10 * 24 * 60 * 60 * 1000L; // 10 days

    /**
     * Creates a SecuForm Submission Auth Ticket.
     * This ticket is used to authenticate a user for uploading a file to a SecuForm.
     *
     * @param securityForm The SecuForm for which the user can upload a file.
     * @return the UUID of the created ticket
     */
    String createSecuFormSubmissionAuthenticationTicket(ISecuForm securityForm);

    /**
     * Creates a SubmitBox Auth Ticket.
     * This ticket is used to authenticate a user for uploading a file to a SubmitBox.
     *
     * @param sender         The sender of the file.
     * @param securityForm   The SecuForm for which the user can upload a file.
     * @param recipientEmail The recipient of the file.
     * @return the UUID of the created ticket
     */
    String createSubmitBoxSubmissionAuthenticationTicket(IUser sender, ISecuForm securityForm, String recipientEmail);

    /**
     * Creates a Reset Password Process ticket.
     *
     * @param user the user the process applies to.
     * @return the process ticket
     */
    IProcessTicket createPasswordResetTicket(IUser user);

    /**
     * Finds the password reset ticket of the given user or creates a new one.
     *
     * @param user the user requesting a password reset
     * @return the password reset ticket, existing or newly created
     */
    IProcessTicket findOrCreatePasswordResetTicket(IUser user);

    /**
     * Creates a new account unlock process ticket for the provided user.
     *
     * @param user the user for which account unlock process will be created
     * @return an {@link IProcessTicket} instance representing the created account unlock process ticket
     */
    IProcessTicket createAccountUnlockTicket(IUser user, long validityMillis);

    /**
     * Find the user which was most likely automatically generated for the provided email address.
     * @param email The email address to filter by.
     * @return the user or null if no such user exists
     */
    IUser findAutomaticallyGeneratedRecipientOfDelivery(String email);

    /**
     * Ties the new address to the ticket so the change can be confirmed through the process rather
     * than applied at once.
     */
    IProcessTicket createEmailUpdateTicket(IUser user, String newEmail);

    /**
     * Returns the ticket UUID as a string, unlike the password reset, account unlock and email
     * update methods, which return the ticket object.
     */
    String createDataroomInvitationSignUpProcessTicket(String userUuid, UUID dataroomId);

    String createSubmitBoxAuthenticationTicket(ISubmitTicket submitTicket);

    /**
     * Removes every authentication ticket of the user at once rather than one ticket at a time.
     */
    void deleteAllAuthenticationTicketsByUser(IUser user);

    void consumeAuthenticationTicket(IAuthenticationTicket ticket);
    void consumeSecuFormSubmissionAuthTicket(SecuFormSubmissionAuthTicket authTicket);

    void deleteProcessTicket(IProcessTicket processTicket);
    /**
     * Takes the ticket UUID as a string and reports the outcome as a boolean, while
     * deleteProcessTicket takes the ticket object.
     */
    boolean spendProcessTicket(String processTicketUuid);

    /**
     * Re-declared from IProcessService with the same signature, so implementations satisfy both
     * interfaces with one method.
     */
    @Override
    String getProcessAttribute(String processTicketUuid, String attributeName);

    /**
     * Takes the process name and a default validity in milliseconds together with the end
     * timestamp.
     */
    boolean isStillInValidity(long processEnd, String processName, long defaultValidityMillis);

    /**
     * Takes the creation timestamp, the process name and a fallback validity in milliseconds, the
     * kind of value held by SUBMIT_BOX_TICKET_FALLBACK_VALIDITY_MILLIS.
     */
    long calculateExpirationTimestamp(long creationTimestamp, String processName, long fallbackValidityMillis);

    IProcessTicket findProcessTicketByUuidWithPageList(String processTicketUuid);

    IProcessTicket findProcessTicketByUuid(String processTicketUuid);

    /**
     * Check whether the given process type is a "reset password" process.
     * @param processType process type to check
     * @return {@code true} iff the given process type is a "reset password" process.
     */
    boolean isPasswordResetProcess(String processType);
}
