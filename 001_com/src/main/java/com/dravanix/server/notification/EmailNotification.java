/*
 * An e-mail waiting to be sent. It is kept until it went out, counting the failed tries; the
 * audit trail records its deletion once it was sent or dismissed. Besides the recipient it may
 * have blind copies and extra mail headers, and it remembers which of its addresses it has not
 * reached yet, so a retry goes only to those.
 */
package com.dravanix.server.notification;

import com.dravanix.model.IEntity;
import com.dravanix.notification.IEmailNotification;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Audited
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class EmailNotification extends BaseEntity implements IEmailNotification {

    private static final long serialVersionUID = 1L;

    public static final long NOT_SENT = -1L;

    private String fromAddress;

    private String toAddress;

    private String subject;

    @Column(length = 16777215)
    private String content;

    private long createdTimestamp = System.currentTimeMillis();

    private long sentTimestamp = NOT_SENT;

    private int retries;

    /**
     * Extra mail headers by name, e.g. X- headers that tell mail clients what the mail is about.
     */
    @ElementCollection
    @CollectionTable(name = "EMAILNOTIFICATION_HEADER", joinColumns = @JoinColumn(name = "EMAILNOTIFICATION_ID"))
    @MapKeyColumn(name = "HEADER_KEY")
    @Column(name = "HEADER")
    @NotAudited
    private Map<String, String> header = new HashMap<>();

    @ElementCollection
    @CollectionTable(name = "EMAILNOTIFICATION_BCCADDRESSES", joinColumns = @JoinColumn(name = "EMAILNOTIFICATION_ID"))
    @Column(name = "BCCADDRESSES")
    @NotAudited
    private Set<String> bccAddresses = new HashSet<>();

    /**
     * The recipient and blind copy addresses the mail has not been handed over for yet.
     */
    @ElementCollection
    @CollectionTable(name = "EMAILNOTIFICATION_NOTYETSENTADDRESSES", joinColumns = @JoinColumn(name = "EMAILNOTIFICATION_ID"))
    @Column(name = "NOTYETSENTADDRESSES")
    @NotAudited
    private Set<String> notYetSentAddresses = new HashSet<>();

    public EmailNotification(String fromAddress, String toAddress, String subject, String content) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.subject = subject;
        this.content = content;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return EmailNotification.class;
    }
}
