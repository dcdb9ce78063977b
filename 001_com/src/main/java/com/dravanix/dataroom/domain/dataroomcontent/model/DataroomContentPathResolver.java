/*
 * Works out the path of a folder inside its data room, from the data room's name down.
 */
package com.dravanix.dataroom.domain.dataroomcontent.model;

import com.dravanix.dataroom.domain.folder.model.FolderId;

public interface DataroomContentPathResolver {

    DataroomContentPath resolvePathFor(FolderId folderId);
}
