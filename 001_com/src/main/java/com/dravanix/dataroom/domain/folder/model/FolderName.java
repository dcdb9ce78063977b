/*
 * The name of a folder of a data room as its members see it, carried by the events about the
 * folder.
 */
package com.dravanix.dataroom.domain.folder.model;

import lombok.Value;

@Value
public class FolderName {

    String name;
}
