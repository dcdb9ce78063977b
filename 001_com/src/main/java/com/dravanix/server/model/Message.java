/*
 * The subject and body of a delivery share's mail. The deliveries of the share all point at it,
 * and access descriptors hold its key for each reader like for a file.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IMessage;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class Message extends BaseEntity implements IMessage {

    private static final long serialVersionUID = 1L;

    @Column(length = 1024)
    private String subject;

    @Column(length = 16777215)
    private String body;

    public Message(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return Message.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (Message message, Message other) -> Objects.equals(message.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
