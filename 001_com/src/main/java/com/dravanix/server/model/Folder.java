/*
 * A folder node (NODETYPE 2): holds files and folders below a share. Its children name it as
 * their parent by uuid.
 */
package com.dravanix.server.model;

import com.dravanix.model.IEntity;
import com.dravanix.model.IFolder;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@Entity
@DiscriminatorValue("2")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class Folder extends Node implements IFolder {

    private static final long serialVersionUID = 1L;

    public Folder(String name) {
        super(name);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return Folder.class;
    }
}
