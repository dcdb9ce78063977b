/*
 * A delivery share (NODETYPE 4): a share sent as a secure mail. Its delivery template holds the
 * message and the recipients, and sending creates one delivery per recipient, linked through the
 * join table NODE_DELIVERY. Below end-to-end encryption it may carry a password hash. A share that
 * a partner system created on behalf of an outside sender records that sender as originator.
 * Deleting the share deletes its deliveries and its template with it.
 */
package com.dravanix.server.model;

import com.dravanix.model.DeliveryShareDeleted;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IDeliveryTemplate;
import com.dravanix.model.IEntity;
import com.dravanix.model.ISender;

import jakarta.persistence.CascadeType;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.password.PasswordEncoder;

@Entity
@DiscriminatorValue("4")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class DeliveryShare extends Share implements IDeliveryShare {

    private static final long serialVersionUID = 1L;

    @OneToMany(targetEntity = Delivery.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinTable(name = "NODE_DELIVERY",
            joinColumns = @JoinColumn(name = "NODE_ID"),
            inverseJoinColumns = @JoinColumn(name = "DELIVERIES_ID"))
    private List<IDelivery> deliveries = new ArrayList<>();

    @OneToOne(targetEntity = DeliveryTemplate.class, fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private IDeliveryTemplate deliveryTemplate;

    @Setter(AccessLevel.NONE)
    private String passwordHash;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private ISender originator;

    public DeliveryShare(String uuid, int securityLevel, long expirationPeriod) {
        super(uuid, securityLevel, expirationPeriod);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return DeliveryShare.class;
    }

    @Override
    public boolean isPasswordProtected() {
        return StringUtils.isNotEmpty(passwordHash);
    }

    @Override
    public void setPassword(HashedPassword hashedPassword) {
        this.passwordHash = hashedPassword.getValue().orElse(null);
    }

    @Override
    public void setPassword(PlaintextPassword plaintextPassword, PasswordEncoder passwordEncoder) {
        setPassword(plaintextPassword.hash(passwordEncoder));
    }

    @Override
    public DeliveryShareDeleted delete() {
        return new DeliveryShareDeleted(getUuid(), getCreatedBy(), Instant.now());
    }
}
