/*
 * A file of a data room, in one of the states of its life (shared, uploaded, accessible ...).
 */
package com.dravanix.dataroom.domain.file.model;

import com.dravanix.domain.commons.model.FileId;

public interface File {

    FileId id();

    FileInformation getFileInformation();
}
