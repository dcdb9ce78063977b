/*
 * The name of a data room, as the data rooms repository finds it (already made file-system
 * compatible there).
 */
package com.dravanix.dataroom.domain.dataroom.infrastructure;

import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomName;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.dataroom.model.FindDataroomName;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the name "findDataroomName" and built on the data rooms repository, with no
 * query of its own.
 */
@Repository("findDataroomName")
public class FindDataroomNameDatabaseRepository implements FindDataroomName {

    private final Datarooms datarooms;

    /**
     * Takes the bean named "datarooms", the database repository.
     */
    public FindDataroomNameDatabaseRepository(@Qualifier("datarooms") Datarooms datarooms) {
        this.datarooms = datarooms;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<DataroomName> findDataroomName(DataroomId dataroomId) {
        // Reuses findBy, which reads name and encryption together, and unwraps the
        // FileSystemCompatibleName into a plain DataroomName. The encryption flag is dropped, and
        // an unknown data room gives an empty Optional.
        return datarooms.findBy(dataroomId).map(dataroom -> new DataroomName(dataroom.getName().getName()));
    }
}
