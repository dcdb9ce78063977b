/*
 * Submit boxes, the submit tickets senders create against them and the submit shares those tickets
 * upload into: creating, resetting, finding and deleting them, and telling which security level a
 * box's recipient permits and whether a box can be used at all.
 */
package com.dravanix.server.manager.submit;

import com.dravanix.exception.InviteUserToShareException;
import com.dravanix.exception.LicensedNumberOfSharesExceededException;
import com.dravanix.exception.ShareNameAlreadyExistsException;
import com.dravanix.exception.ShareNameIsReservedException;
import com.dravanix.exception.SubmitboxNameAlreadyExistsException;
import com.dravanix.exception.SubmitboxNameNotAllowedException;
import com.dravanix.model.ISender;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.model.transfer.IUploadTicket;

import java.util.Collection;

public interface ISubmitManager {

    /**
     * Creates the share the submit ticket uploads into, addressed to the box's recipient, and
     * answers its uuid.
     */
    String createSubmitShare(String submitTicketUuid) throws ShareNameAlreadyExistsException, ShareNameIsReservedException,
            InviteUserToShareException, LicensedNumberOfSharesExceededException;

    /**
     * Removes what an uncommitted submit ticket uploaded and puts it back to state created.
     */
    void resetSubmitTicket(ISubmitTicket submitTicket);

    ISubmitTicket createSubmitTicket(ISubmitBox submitBox, String email, String userLanguage, String submitterMessageSubject,
            String submitterMessage, boolean createExternalUserIfNotExist, boolean sendEmail);

    /**
     * Like the overload for a box, but finds the box by uuid and checks the subject and body
     * lengths.
     */
    IUploadTicket createSubmitTicket(String submitBoxUuid, String email, String userLanguage, String submitterMessageSubject,
            String submitterMessageBody, boolean createExternalUserIfNotExist, boolean sendEmail);

    ISender getSenderFromSubmitTicket(String submitTicketUuid);

    void deleteSubmitBoxesByRecipient(IUser user);

    void deleteSubmitTicketsByUser(IUser user);

    /**
     * 30 when the recipient has E2E and level 4 is allowed, else 10 when level 2 is allowed.
     */
    int findBestSecurityLevel(ISubmitTicket submitTicket);

    /**
     * Finds a box by name, else by uuid; a box whose owner is disabled or lacks the owner role
     * comes back disabled.
     */
    ISubmitBox findSubmitBoxAndCheckRoleByName(String nameOrUuid);

    ISubmitBox findSubmitBoxAndCheckRoleByUuid(String submitBoxUuid);

    ISubmitTicket findSubmitTicketByUuid(String uuid);

    /**
     * Renames and enables or disables the user's default submit box.
     */
    ISubmitBox updateSubmitbox(ISubmitBox submitBox, String userUuid) throws SubmitboxNameNotAllowedException, SubmitboxNameAlreadyExistsException;

    boolean isSubmitTicketFinishedOrClosed(ITransferTicket ticket);

    /**
     * The reasons the box cannot be used; empty when it can.
     */
    Collection<String> checkSubmitBoxIsUsable(ISubmitBox submitBox);
}
