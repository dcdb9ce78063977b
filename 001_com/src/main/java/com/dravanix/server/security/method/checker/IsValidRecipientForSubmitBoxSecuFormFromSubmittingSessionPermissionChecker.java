/*
 * Decides whether the current submit box submitting session may look up the public key of an
 * address: the address must be that of the recipient of a submit box for which the session's
 * user (the submit ticket's sender) holds a submit ticket.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.ISecuForm;
import com.dravanix.model.IUser;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

@Component("isValidRecipientForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker")
public class IsValidRecipientForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker
        extends IsValidRecipientForSecuFormFromSubmittingSessionPermissionChecker {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    protected boolean isValidRecipient(ISecuForm secuForm, IUser loggedInUser, String email) {
        return entityManager.createQuery("select count(ticket) from SubmitTicket ticket join ticket.submitBox box, User recipient"
                        + " where ticket.sender.uuid = :senderUuid and recipient.uuid = box.recipientUuid"
                        + " and lower(recipient.address) = lower(:email)", Long.class)
                .setParameter("senderUuid", loggedInUser.getUuid())
                .setParameter("email", email)
                .getSingleResult() > 0;
    }

    @Override
    protected boolean forSubmitBox() {
        return true;
    }
}
