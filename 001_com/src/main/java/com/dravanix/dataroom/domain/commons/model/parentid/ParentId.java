/*
 * Where a file or folder sits: the parent's own uuid and the data room that contains it (for a
 * data room, both name the data room itself).
 */
package com.dravanix.dataroom.domain.commons.model.parentid;

import com.dravanix.dataroom.domain.dataroom.model.DataroomId;

import lombok.Value;

@Value(staticConstructor = "from")
public class ParentId {

    RawParentId rawParentId;
    DataroomId inDataroomId;
}
