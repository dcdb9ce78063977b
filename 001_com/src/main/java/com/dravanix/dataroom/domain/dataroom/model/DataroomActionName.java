/*
 * What a user may ask to do on a whole data room.
 */
package com.dravanix.dataroom.domain.dataroom.model;

public enum DataroomActionName {
    DOWNLOAD
}
