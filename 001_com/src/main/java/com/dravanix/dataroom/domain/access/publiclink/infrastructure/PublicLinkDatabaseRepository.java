/*
 * The public links over the table PUBLICLINKDATABASEENTITY (uuids as 16 bytes): a link is found by
 * its token while it has not expired (VALIDUNTIL null or in the future).
 */
package com.dravanix.dataroom.domain.access.publiclink.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toUuid;

import com.dravanix.dataroom.domain.access.publiclink.model.PublicLink;
import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinkTokenValue;
import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinks;
import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PublicLinkDatabaseRepository implements PublicLinks {

    /**
     * The expiry check compares with a "now" taken from the application's clock, not the
     * database's, and uses a strict ">", so a link whose VALIDUNTIL equals that moment already
     * counts as expired.
     */
    private static final String VALID_BY_TOKEN = "SELECT PARENTID, DATAROOMID, CREATEDBY FROM PUBLICLINKDATABASEENTITY "
            + "WHERE TOKEN = :token AND (VALIDUNTIL IS NULL OR VALIDUNTIL > :now)";

    /**
     * Injected by the persistence container through the field; the repository has no constructor
     * that sets it.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public Optional<PublicLink> findBy(PublicLinkTokenValue token) {
        // The token is bound as its stripped text, the form PublicLinkTokenValue.from keeps.
        List<?> rows = entityManager.createNativeQuery(VALID_BY_TOKEN)
                .setParameter("token", token.getValue())
                .setParameter("now", Timestamp.from(Instant.now()))
                .getResultList();
        // Should several valid rows share a token, only the first one returned builds the link.
        // Columns are read by position in the SELECT order, PARENTID, DATAROOMID, then CREATEDBY,
        // each turned from 16 bytes into a UUID.
        return rows.stream().findFirst().map(Object[].class::cast)
                .map(row -> PublicLink.from(token,
                        ParentId.from(RawParentId.from(toUuid(row[0])), DataroomId.from(toUuid(row[1]))),
                        SecutransferUserId.from(toUuid(row[2]))));
    }
}
