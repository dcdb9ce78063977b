/*
 * A file upload field of a secure form: the largest file it takes and the file types it allows.
 */
package com.dravanix.server.model.customfield;

import com.dravanix.model.IEntity;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.envers.Audited;

@Entity
@Audited
@DiscriminatorValue("file")
@Getter
@Setter
public class CustomFieldFile extends SecuFormCustomField {

    private static final long serialVersionUID = 1L;

    private long maxFileSize;

    private String allowedFileTypes;

    @Override
    public Class<? extends IEntity> getType() {
        return CustomFieldFile.class;
    }
}
