/*
 * What a delivery share created for a partner system or a peer server keeps beyond the share:
 * the uuid the originating system gave the share, the address of the outside sender it was sent
 * for, and whether the share forwards a delivery of another server, whose events then go back to
 * that server.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(indexes = @Index(name = "IDX_DSEXT_SOURCESHAREUUID", columnList = "originatorSourceSystemShareUuid"))
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class DeliveryShareExtension extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @OneToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(nullable = false, unique = true)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private DeliveryShare deliveryShare;

    /**
     * Uuid of the share on the originating system.
     */
    @Column(length = 36)
    private String originatorSourceSystemShareUuid;

    /**
     * Address of the outside sender the share was created for.
     */
    private String originatorAddress;

    private boolean forwardedDelivery;

    /**
     * The address the share is sent from as seen by its recipients: the outside sender's.
     */
    public String getAddress() {
        return originatorAddress;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return DeliveryShareExtension.class;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj,
                (DeliveryShareExtension extension, DeliveryShareExtension other) -> Objects.equals(extension.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
