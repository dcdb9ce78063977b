/*
 * The texts of a secure form in one language, as JSON messages.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuFormTranslation;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Nationalized;

/**
 * Translations are built with the public no-argument constructor and filled through the setters.
 */
@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class SecuFormTranslation extends BaseEntity implements ISecuFormTranslation {

    private static final long serialVersionUID = 1L;

    /**
     * The language column holds at most five characters.
     */
    @Column(length = 5)
    private String language;

    /**
     * Nationalized maps the texts to a national character column, and the length allows up to
     * 16777215 characters.
     */
    @Nationalized
    @Column(length = 16777215)
    private String messages;

    /**
     * Epoch milliseconds taken when the object is constructed.
     */
    private long createdDate = System.currentTimeMillis();

    @Override
    public Class<? extends IEntity> getType() {
        return SecuFormTranslation.class;
    }
}
