/*
 * What can hold files and folders: a data room or a folder.
 */
package com.dravanix.dataroom.domain.commons.model.parent;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;

public interface Parent {

    ParentId asParentId();
}
