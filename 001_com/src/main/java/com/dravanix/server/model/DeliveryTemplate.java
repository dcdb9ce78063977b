/*
 * What a delivery share will send: its message, the language the message is written in and the
 * recipients' addresses (configured CC addresses included). The template owns its message, so
 * saving the template saves a new message and deleting it deletes the message.
 */
package com.dravanix.server.model;

import com.dravanix.model.IDeliveryTemplate;
import com.dravanix.model.IEntity;
import com.dravanix.model.IMessage;

import jakarta.persistence.Cacheable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
public class DeliveryTemplate extends BaseEntity implements IDeliveryTemplate {

    private static final long serialVersionUID = 1L;

    @OneToOne(targetEntity = Message.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private IMessage message;

    private String language;

    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    private List<String> recipients = new ArrayList<>();

    public DeliveryTemplate(IMessage message, String language, List<String> recipients) {
        this.message = message;
        this.language = language;
        this.recipients = new ArrayList<>(recipients);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return DeliveryTemplate.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj,
                (DeliveryTemplate template, DeliveryTemplate other) -> Objects.equals(template.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
