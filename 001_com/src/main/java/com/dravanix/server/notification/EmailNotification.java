/*
 * An e-mail waiting to be sent. It is kept until it went out, counting the failed tries; the
 * audit trail records its deletion once it was sent or dismissed.
 */
package com.dravanix.server.notification;

import com.dravanix.model.IEntity;
import com.dravanix.notification.IEmailNotification;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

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
