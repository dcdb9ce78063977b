/*
 * A folder of a data room: its id, name, the parent it sits in, the data room that contains it and
 * whether it is available (not in the trash bin).
 */
package com.dravanix.dataroom.domain.folder.model;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;

import lombok.Value;

@Value(staticConstructor = "from")
public class Folder implements Parent {

    FolderId id;
    FolderName name;
    ParentId parentId;
    DataroomId containingDataroomId;
    boolean available;

    @Override
    public ParentId asParentId() {
        return ParentId.from(RawParentId.from(id.getId()), containingDataroomId);
    }
}
