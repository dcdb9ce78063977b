/*
 * The data rooms of the server, as the domain sees them: which of them keep their content
 * encrypted end to end, and each data room with its name.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import java.util.Optional;

public interface Datarooms {

    /**
     * Whether the data room is end-to-end encrypted; empty for a data room that does not exist.
     */
    Optional<Boolean> isEncrypted(DataroomId dataroomId);

    Optional<Dataroom> findBy(DataroomId dataroomId);
}
