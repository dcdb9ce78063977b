/*
 * One file that a user shared in a folder of a data room: the data room, the sharing user with the
 * name others know them by, the folder and the file's name. The data room activity mail gathers
 * these per receiving user.
 */
package com.dravanix.reporting.domain.dataroom.infrastructure;

import java.util.UUID;

public record DataroomFileSharedActivity(UUID dataroomId, String dataroomName, UUID sharerId, String sharerDisplayName, UUID folderId,
                                         String folderName, String fileName) {
}
