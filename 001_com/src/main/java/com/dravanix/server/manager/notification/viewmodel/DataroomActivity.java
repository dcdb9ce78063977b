/*
 * What was shared in one data room, for the data room activity mail: the data room's name and,
 * per sharing user (keyed by the user's uuid), that user's activity. Activities of other data
 * rooms do not belong here.
 */
package com.dravanix.server.manager.notification.viewmodel;

import com.dravanix.reporting.domain.dataroom.infrastructure.DataroomFileSharedActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public final class DataroomActivity {

    private final String dataroomName;

    private final Map<String, UserActivity> userActivities = new LinkedHashMap<>();

    private DataroomActivity(String dataroomName) {
        this.dataroomName = dataroomName;
    }

    /**
     * A data room activity holding the one shared file.
     */
    public static DataroomActivity from(DataroomFileSharedActivity activity) {
        DataroomActivity dataroomActivity = new DataroomActivity(activity.dataroomName());
        dataroomActivity.addUserActivity(activity);
        return dataroomActivity;
    }

    /**
     * Adds the shared file to its sharing user's activity, which is started by the user's first
     * file.
     */
    public void addUserActivity(DataroomFileSharedActivity activity) {
        userActivities.computeIfAbsent(activity.sharerId().toString(), _ -> new UserActivity(activity.sharerDisplayName()))
                .addFileShared(activity);
    }
}
