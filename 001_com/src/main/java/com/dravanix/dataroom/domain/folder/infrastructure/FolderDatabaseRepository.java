/*
 * The folders over the table FOLDERDATABASEENTITY (uuids as 16 bytes): the folders below a parent,
 * a folder by its id, and the path of a folder inside its data room, from the data room's name down.
 */
package com.dravanix.dataroom.domain.folder.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;
import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toUuid;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.dataroomcontent.model.DataroomContentPath;
import com.dravanix.dataroom.domain.dataroomcontent.model.DataroomContentPathResolver;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.dataroom.domain.folder.model.FolderName;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.model.FileSystemCompatibleName;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads folders from FOLDERDATABASEENTITY with native SQL, binding every uuid as bytes through
 * toBytes and turning each row back into a Folder through toFolder. Listings by parent include
 * both available and deleted folders, while a lookup by id leaves deleted ones out. resolvePathFor
 * climbs the parent chain with the unfiltered lookup, then reads the data room's name from
 * DATAROOMDATABASEENTITY. Each public method runs in a read-only transaction, and none of them
 * writes.
 */
@Repository
public class FolderDatabaseRepository implements Folders, DataroomContentPathResolver {

    private static final String AVAILABLE = "AVAILABLE";
    private static final String DELETED = "DELETED";
    private static final String COLUMNS = "SELECT FOLDERID, NAME, PARENTID, DATAROOMID, STATUS FROM FOLDERDATABASEENTITY ";
    /**
     * Ordering by ID after NAME gives folders with equal names a fixed order, so offset paging
     * neither repeats nor skips them.
     */
    private static final String BY_PARENT = COLUMNS
            + "WHERE PARENTID = :parentId AND STATUS IN (:available, :deleted) ORDER BY NAME, ID";
    /**
     * Uses the same filter as BY_PARENT, so the total counts exactly the rows the listing pages
     * through.
     */
    private static final String COUNT_BY_PARENT =
            "SELECT COUNT(*) FROM FOLDERDATABASEENTITY WHERE PARENTID = :parentId AND STATUS IN (:available, :deleted)";
    /**
     * Only DELETED is excluded here; a folder with any other status still matches.
     */
    private static final String BY_FOLDER_ID = COLUMNS + "WHERE FOLDERID = :folderId AND STATUS <> :deleted";
    /**
     * Has no status filter, so the path walk can pass through trashed folders.
     */
    private static final String ANY_BY_FOLDER_ID = COLUMNS + "WHERE FOLDERID = :folderId";
    private static final String DATAROOM_NAME = "SELECT NAME FROM DATAROOMDATABASEENTITY WHERE DATAROOMID = :dataroomId";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public Page<Folder> findPageByParent(UUID parentId, Pageable pageable) {
        Query query = byParent(BY_PARENT, parentId);
        if (pageable.isPaged()) {
            // With page 2 and size 20, the offset is 40, so rows 41 to 60 come back. An offset
            // beyond the int range makes toIntExact throw ArithmeticException.
            query.setFirstResult(Math.toIntExact(pageable.getOffset())).setMaxResults(pageable.getPageSize());
        }
        List<Folder> folders = rows(query).stream().map(FolderDatabaseRepository::toFolder).toList();
        // An unpaged request already holds every row, so the list size is the total and no count
        // query is needed.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(folders, pageable, folders.size());
        }
        // The count is read as a Number because the native COUNT type depends on the database
        // driver.
        long total = ((Number) byParent(COUNT_BY_PARENT, parentId).getSingleResult()).longValue();
        return new PageImpl<>(folders, pageable, total);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Folder> findById(FolderId folderId) {
        Query query = entityManager.createNativeQuery(BY_FOLDER_ID)
                .setParameter("folderId", toBytes(folderId.getId()))
                .setParameter("deleted", DELETED);
        return rows(query).stream().findFirst().map(FolderDatabaseRepository::toFolder);
    }

    /**
     * Walks up from the folder, whatever the status of the folders on the way, until the parent is
     * the data room. Each name is made file-system compatible first, so a "/" in a name cannot add
     * a level to the path.
     *
     * @throws IllegalStateException for an unknown folder or a chain of parents that loops
     */
    @Override
    @Transactional(readOnly = true)
    public DataroomContentPath resolvePathFor(FolderId folderId) {
        // Each name goes in with addFirst while the walk climbs, which leaves the list in
        // root-first order.
        LinkedList<String> names = new LinkedList<>();
        Set<UUID> visited = new HashSet<>();
        UUID current = folderId.getId();
        Folder folder;
        do {
            // Without the visited set, a parent chain that loops back on itself would repeat
            // forever.
            if (!visited.add(current)) {
                throw new IllegalStateException("The parents of folder " + folderId + " loop");
            }
            folder = findAnyById(current)
                    .orElseThrow(() -> new IllegalStateException("No folder " + folderId + " or folder above it"));
            names.addFirst(compatible(folder.getName().getName()));
            // Trace for folder c in folder b in data room R: the names become [c] and current
            // becomes b; then [b, c] and current becomes R, which equals the data room id, so the
            // loop stops. R's name then gives "R/b/c".
            current = folder.getParentId().getRawParentId().getId();
        } while (!current.equals(folder.getContainingDataroomId().getId()));
        // After the loop, current holds the containing data room's id.
        List<?> dataroomNames = entityManager.createNativeQuery(DATAROOM_NAME)
                .setParameter("dataroomId", toBytes(current))
                .getResultList();
        // A data room without a row still yields a first segment, which compatible makes from the
        // empty fallback.
        names.addFirst(compatible(dataroomNames.stream().findFirst().map(String.class::cast).orElse("")));
        return DataroomContentPath.from(String.join("/", names)).get();
    }

    private Optional<Folder> findAnyById(UUID folderId) {
        Query query = entityManager.createNativeQuery(ANY_BY_FOLDER_ID).setParameter("folderId", toBytes(folderId));
        return rows(query).stream().findFirst().map(FolderDatabaseRepository::toFolder);
    }

    private Query byParent(String sql, UUID parentId) {
        return entityManager.createNativeQuery(sql)
                .setParameter("parentId", toBytes(parentId))
                .setParameter("available", AVAILABLE)
                .setParameter("deleted", DELETED);
    }

    private static List<Object[]> rows(Query query) {
        // Each multi-column native row comes back as an Object[].
        return ((List<?>) query.getResultList()).stream().map(Object[].class::cast).toList();
    }

    private static Folder toFolder(Object[] row) {
        // The indexes follow COLUMNS: 0 FOLDERID, 1 NAME, 2 PARENTID, 3 DATAROOMID, 4 STATUS. Only
        // AVAILABLE sets available, so a deleted folder maps to false.
        DataroomId dataroomId = DataroomId.from(toUuid(row[3]));
        return Folder.from(FolderId.from(toUuid(row[0])), new FolderName((String) row[1]),
                ParentId.from(RawParentId.from(toUuid(row[2])), dataroomId), dataroomId, AVAILABLE.equals(row[4]));
    }

    private static String compatible(String name) {
        return FileSystemCompatibleName.from(name).getName();
    }
}
