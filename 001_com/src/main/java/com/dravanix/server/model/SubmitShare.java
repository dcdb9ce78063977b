/*
 * A submit share (NODETYPE 5): the delivery share a submission through a submit box creates. It
 * delivers to the box's owner.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@Entity
@DiscriminatorValue("5")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SubmitShare extends DeliveryShare implements ISubmitShare {

    private static final long serialVersionUID = 1L;

    public SubmitShare(String uuid, int securityLevel, long expirationPeriod) {
        super(uuid, securityLevel, expirationPeriod);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return SubmitShare.class;
    }
}
