/*
 * The data rooms over the table DATAROOMDATABASEENTITY, in which a data room is found by its uuid
 * (column DATAROOMID, stored as 16 bytes) and says whether it is encrypted end to end and its name.
 */
package com.dravanix.dataroom.domain.dataroom.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;

import com.dravanix.dataroom.domain.dataroom.model.Dataroom;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("datarooms")
public class DataroomDatabaseRepository implements Datarooms {

    private static final String ENCRYPTED_BY_DATAROOM_ID = "SELECT ENCRYPTED FROM DATAROOMDATABASEENTITY WHERE DATAROOMID = :dataroomId";
    private static final String NAME_AND_ENCRYPTED_BY_DATAROOM_ID = "SELECT NAME, ENCRYPTED FROM DATAROOMDATABASEENTITY WHERE DATAROOMID = :dataroomId";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public Optional<Boolean> isEncrypted(DataroomId dataroomId) {
        List<?> rows = entityManager.createNativeQuery(ENCRYPTED_BY_DATAROOM_ID)
                .setParameter("dataroomId", toBytes(dataroomId.getId()))
                .getResultList();
        return rows.stream().findFirst().map(DataroomDatabaseRepository::toBoolean);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Dataroom> findBy(DataroomId dataroomId) {
        List<?> rows = entityManager.createNativeQuery(NAME_AND_ENCRYPTED_BY_DATAROOM_ID)
                .setParameter("dataroomId", toBytes(dataroomId.getId()))
                .getResultList();
        return rows.stream().findFirst().map(Object[].class::cast)
                .map(row -> Dataroom.from(dataroomId, FileSystemCompatibleName.from((String) row[0]), toBoolean(row[1])));
    }

    /**
     * The driver answers a bit(1) column as Boolean, or as a number or bytes, depending on its
     * settings.
     */
    private static Boolean toBoolean(Object value) {
        return switch (value) {
            case Boolean flag -> flag;
            case Number number -> number.intValue() != 0;
            case byte[] bytes -> bytes.length > 0 && bytes[0] != 0;
            default -> throw new IllegalStateException("Unexpected value of ENCRYPTED: " + value);
        };
    }
}
