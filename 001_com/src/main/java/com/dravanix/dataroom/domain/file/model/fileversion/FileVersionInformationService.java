/*
 * The version history of data room files (FILEVERSIONSETID, FILEVERSION). The download check is
 * handed it; no rule of the first commit reads a version yet, so it offers nothing so far.
 */
package com.dravanix.dataroom.domain.file.model.fileversion;

import org.springframework.stereotype.Service;

@Service
public class FileVersionInformationService {
}
