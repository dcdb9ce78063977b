/*
 * A one-time key with which a submission to one SecuForm is authenticated as that form's sender,
 * without a login. createFor binds it to the form's own sender; createForSubmitBox binds it to a
 * given sender and the submit ticket the submission belongs to. The key, sender, form and expiry
 * are fixed when the ticket is created.
 */
package com.dravanix.server.model.process;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.IUser;
import com.dravanix.server.model.BaseEntity;
import com.dravanix.util.Assert;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(indexes = @Index(name = "IDX_SECUFORMSUBMISSIONAUTHTICKET_SENDERUUID", columnList = "senderUuid"))
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class SecuFormSubmissionAuthTicket extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(length = 36, nullable = false, unique = true)
    private String authenticationKey = UUID.randomUUID().toString();

    /**
     * The user the submission is authenticated as.
     */
    @Column(length = 36, nullable = false)
    private String senderUuid;

    /**
     * The only SecuForm this ticket allows submitting to.
     */
    @Column(length = 36, nullable = false)
    private String permittedSecuFormUuid;

    /**
     * The submit ticket of a submit box submission, null for a plain SecuForm submission.
     */
    @Column(length = 36)
    private String submitTicketUuid;

    private long expirationTimestamp;

    private SecuFormSubmissionAuthTicket(String senderUuid, String permittedSecuFormUuid, String submitTicketUuid,
                                         long expirationTimestamp) {
        this.senderUuid = senderUuid;
        this.permittedSecuFormUuid = permittedSecuFormUuid;
        this.submitTicketUuid = submitTicketUuid;
        this.expirationTimestamp = expirationTimestamp;
    }

    /**
     * A ticket for submitting to the SecuForm as its sender.
     *
     * @param expirationTimestamp epoch milliseconds after which the ticket is no longer valid
     */
    public static SecuFormSubmissionAuthTicket createFor(ISecuForm secuForm, long expirationTimestamp) {
        Assert.notNull(secuForm, "A SecuForm is needed for a submission ticket");
        Assert.notNull(secuForm.getSender(), "SecuForm [" + secuForm.getUuid() + "] has no sender to submit as");
        return new SecuFormSubmissionAuthTicket(secuForm.getSender().getUuid(), secuForm.getUuid(), null,
                expirationTimestamp);
    }

    /**
     * A ticket for submitting through a submit box: as the given sender, to the submit box's
     * SecuForm, for the given submit ticket.
     *
     * @param expirationTimestamp epoch milliseconds after which the ticket is no longer valid
     */
    public static SecuFormSubmissionAuthTicket createForSubmitBox(IUser sender, ISecuForm secuForm,
                                                                  String submitTicketUuid, long expirationTimestamp) {
        Assert.notNull(sender, "A sender is needed for a submit box submission ticket");
        Assert.notNull(secuForm, "A SecuForm is needed for a submit box submission ticket");
        Assert.notNullOrEmpty(submitTicketUuid, "A submit ticket is needed for a submit box submission ticket");
        return new SecuFormSubmissionAuthTicket(sender.getUuid(), secuForm.getUuid(), submitTicketUuid,
                expirationTimestamp);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormSubmissionAuthTicket.class;
    }
}
