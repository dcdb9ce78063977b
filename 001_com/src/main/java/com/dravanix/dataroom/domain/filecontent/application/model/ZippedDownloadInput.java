/*
 * What a zipped download of a parent needs: the parent, its path inside the data room (the root of
 * the zip entries) and the name the archive is given.
 */
package com.dravanix.dataroom.domain.filecontent.application.model;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.dataroomcontent.model.DataroomContentPath;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;

public record ZippedDownloadInput(Parent parent, DataroomContentPath dataroomContentPath, FileSystemCompatibleName fileName) {
}
