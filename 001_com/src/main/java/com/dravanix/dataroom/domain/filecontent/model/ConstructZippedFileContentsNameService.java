/*
 * Names the zip of a parent's content: the data room's name, for a folder followed by the folder's
 * name, then the time of the download, e.g. "Projects_Plans_2026-12-18_19-30-00.zip"; made
 * file-system compatible.
 */
package com.dravanix.dataroom.domain.filecontent.model;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.dataroom.model.Dataroom;
import com.dravanix.dataroom.domain.dataroom.model.DataroomName;
import com.dravanix.dataroom.domain.dataroom.model.FindDataroomName;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ContentDisposition;

@RequiredArgsConstructor
public class ConstructZippedFileContentsNameService {

    /**
     * The pattern uses 24-hour HH with hyphens and an underscore in place of colons and spaces,
     * and it formats the given offset time as it is, without converting it.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final FindDataroomName findDataroomName;
    private final Folders folders;

    public FileSystemCompatibleName constructZippedFileContentsNameByParent(Parent parent, OffsetDateTime at) {
        // A folder is prefixed with its data room's name and an underscore. When that name cannot
        // be found, the folder's name stands alone, e.g. "Plans_2026-12-18_19-30-00.zip". Any
        // parent that is neither a folder nor a data room throws an IllegalArgumentException.
        String name = switch (parent) {
            case Folder folder -> findDataroomName.findDataroomName(folder.getContainingDataroomId())
                .map(DataroomName::getName).map(dataroomName -> dataroomName + "_").orElse("") + folder.getName().getName();
            case Dataroom dataroom -> dataroom.getName().getName();
            default -> throw new IllegalArgumentException("Unknown parent " + parent);
        };
        // The whole string, with its timestamp and extension, is passed through
        // FileSystemCompatibleName.
        return FileSystemCompatibleName.from(name + "_" + TIMESTAMP.format(at) + ".zip");
    }

    public String createContentDisposition(FileSystemCompatibleName fileName) {
        // Spring's builder encodes the name as UTF-8, which keeps non-ASCII names intact in the
        // attachment header.
        return ContentDisposition.attachment().filename(fileName.getName(), StandardCharsets.UTF_8).build().toString();
    }
}
