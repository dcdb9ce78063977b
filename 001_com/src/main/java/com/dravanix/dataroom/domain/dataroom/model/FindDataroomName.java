/*
 * The name of a data room, found by its id.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import java.util.Optional;

public interface FindDataroomName {

    Optional<DataroomName> findDataroomName(DataroomId dataroomId);
}
