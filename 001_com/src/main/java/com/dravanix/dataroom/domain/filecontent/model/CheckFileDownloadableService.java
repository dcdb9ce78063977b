/*
 * Whether a user may download a file's content: the file is accessible, the user holds a role on
 * its parent, and its content is reviewed and stored.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.file.model.AccessibleFile;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.fileversion.FileVersionInformationService;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CheckFileDownloadableService {

    private final AssignedAccessRoles assignedAccessRoles;
    private final FileContents fileContents;
    private final FileVersionInformationService fileVersionInformationService;

    /**
     * The checks run in order and the first failure decides. A file that is not an AccessibleFile
     * gives NOT_DOWNLOADABLE, no role on the file's parent gives ACCESS_DENIED, and missing
     * content, or content that is not a DownloadableFileContent, gives NOT_DOWNLOADABLE.
     */
    public Either<FileContentDownloadError, DownloadableFileContent> checkFileDownloadable(File file, SecutransferUserId userId) {
        if (!(file instanceof AccessibleFile)) {
            return Either.left(FileContentDownloadError.NOT_DOWNLOADABLE);
        }
        // Any role on the parent is enough; the kind of role is not checked.
        if (assignedAccessRoles.findRoleFor(file.getFileInformation().getParentId(), userId).isEmpty()) {
            return Either.left(FileContentDownloadError.ACCESS_DENIED);
        }
        // Stored content in any other state, such as content that is allocated but not yet
        // downloadable, falls through to NOT_DOWNLOADABLE.
        return fileContents.findForFile(file.id())
                .filter(DownloadableFileContent.class::isInstance).map(DownloadableFileContent.class::cast)
                .<Either<FileContentDownloadError, DownloadableFileContent>>map(Either::right)
                .orElse(Either.left(FileContentDownloadError.NOT_DOWNLOADABLE));
    }
}
