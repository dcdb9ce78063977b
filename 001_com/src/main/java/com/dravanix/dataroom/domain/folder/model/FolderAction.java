/*
 * An action a user asks to do on a folder, as the authorization checks it.
 */
package com.dravanix.dataroom.domain.folder.model;

import lombok.Value;

@Value(staticConstructor = "of")
public class FolderAction {

    FolderActionName name;
    Folder folder;
}
