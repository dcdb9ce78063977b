/*
 * What one user shared in a data room, for the data room activity mail: the user's display name
 * and, per folder (keyed by the folder's uuid), the files shared there.
 */
package com.dravanix.server.manager.notification.viewmodel;

import com.dravanix.reporting.domain.dataroom.infrastructure.DataroomFileSharedActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public final class UserActivity {

    private final String displayName;

    private final Map<String, FolderActivity> folderActivities = new LinkedHashMap<>();

    UserActivity(String displayName) {
        this.displayName = displayName;
    }

    void addFileShared(DataroomFileSharedActivity activity) {
        folderActivities.computeIfAbsent(activity.folderId().toString(), _ -> new FolderActivity(activity.folderId(), activity.folderName()))
                .addFileShared(activity.fileName());
    }
}
