/*
 * The content of a data room file in one of the states of its life, each a class of its own.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.domain.commons.model.FileId;

public interface FileContent {

    FileContentStorageSlotId getAtStorageSlotId();

    FileId getForFileId();
}
