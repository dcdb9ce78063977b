/*
 * Tells whether a file's content is stored in one piece or in chunked segments.
 */
package com.dravanix.dataroom.domain.filecontent.application;

import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkInformation;
import com.dravanix.domain.commons.model.FileId;

public interface DetermineChunkInformationService {

    FileContentChunkInformation determineChunkInformationForFile(FileId fileId);
}
