/*
 * A file that belongs to the server's pages rather than to a transfer, such as a secure form's
 * background image; its content is kept in the database.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IStaticFile;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Lob;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class StaticFile extends BaseEntity implements IStaticFile {

    private static final long serialVersionUID = 1L;

    private String name;

    private String mimeType;

    private long size;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(length = 16777215)
    private byte[] content;

    @Override
    public Class<? extends IEntity> getType() {
        return StaticFile.class;
    }
}
