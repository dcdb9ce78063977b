/*
 * A page of a secure form's process: its place in the order and its title.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuFormProcessPage;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Pages are built with the public no-argument constructor and filled through the setters.
 */
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class SecuFormProcessPage extends BaseEntity implements ISecuFormProcessPage {

    private static final long serialVersionUID = 1L;

    /**
     * Only the value is kept here; this class checks neither its range nor whether two pages share
     * a position.
     */
    private int position;

    private String title;

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormProcessPage.class;
    }
}
