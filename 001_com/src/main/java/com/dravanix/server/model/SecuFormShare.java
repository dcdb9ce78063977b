/*
 * A SecuForm share (NODETYPE 6): the delivery share a secure form sends. It links the form it was
 * sent through (column SECUFORM_ID) and keeps the addresses of the submitters.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuForm;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@DiscriminatorValue("6")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class SecuFormShare extends DeliveryShare implements ISecuFormShare {

    private static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = SecuForm.class, fetch = FetchType.LAZY)
    private ISecuForm secuForm;

    @ElementCollection(fetch = FetchType.LAZY)
    private List<String> submitter = new ArrayList<>();

    public SecuFormShare(String uuid, int securityLevel, long expirationPeriod) {
        super(uuid, securityLevel, expirationPeriod);
    }

    /**
     * Keeps a modifiable copy of the addresses: the mail API hands over an unmodifiable list, whose
     * elements Hibernate could not replace when the share is merged.
     */
    public void setSubmitter(List<String> submitter) {
        this.submitter = new ArrayList<>(submitter);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormShare.class;
    }
}
