/*
 * A data room: its id, its name (as files may be named after it) and whether its content is encrypted end to end. It is the
 * top-most parent of its folders and files.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;

import lombok.Value;

@Value(staticConstructor = "from")
public class Dataroom implements Parent {

    DataroomId id;
    FileSystemCompatibleName name;
    boolean encrypted;

    @Override
    public ParentId asParentId() {
        return ParentId.from(RawParentId.from(id.getId()), id);
    }
}
