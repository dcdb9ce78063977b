/*
 * What a user may ask to do on a folder.
 */
package com.dravanix.dataroom.domain.folder.model;

public enum FolderActionName {
    DOWNLOAD
}
