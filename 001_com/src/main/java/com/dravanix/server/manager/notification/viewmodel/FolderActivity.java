/*
 * The files one user shared in one folder of a data room, for the data room activity mail: the
 * folder, how many files and their names, one per line in the order they were shared.
 */
package com.dravanix.server.manager.notification.viewmodel;

import java.util.StringJoiner;
import java.util.UUID;

import lombok.Getter;

public final class FolderActivity {

    @Getter
    private final UUID folderId;

    @Getter
    private final String folderName;

    @Getter
    private int numberOfSharedFiles;

    private final StringJoiner namesOfFilesShared = new StringJoiner("\n");

    FolderActivity(UUID folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
    }

    void addFileShared(String fileName) {
        namesOfFilesShared.add(fileName);
        numberOfSharedFiles++;
    }

    /**
     * "a.pdf\nb.txt" for two files.
     */
    public String getNamesOfFilesShared() {
        return namesOfFilesShared.toString();
    }
}
