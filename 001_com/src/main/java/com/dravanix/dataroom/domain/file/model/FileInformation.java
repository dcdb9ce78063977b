/*
 * What is known about a data room file: its id, name, size, the parent it sits in and who shared it.
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileInformation {

    FileId id;
    String name;
    FileSize size;
    ParentId parentId;
    SecutransferUserId sharer;
}
