/*
 * The data room files shared since the last activity digest, in DATAROOMFILESHAREDACTIVITY: a file
 * is recorded when its reviewed content is accepted (FileContentFinalized), which is when it is
 * shared in its data room. The digest reads the recorded files that are still shared, each with
 * the users who may see it (a role on its data room or a folder above it), and then forgets them.
 */
package com.dravanix.reporting.domain.dataroom.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;
import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toUuid;

import com.dravanix.dataroom.domain.assignedaccessrole.model.AssignedAccessRoles;
import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.filecontent.model.FileContentFinalized;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class DataroomFileSharedActivityDatabaseRepository {

    private static final String RECORDED = """
            SELECT a.ID, f.NAME, f.PARENTID, f.CONTAININGDATAROOM, f.SHARER, d.NAME AS DATAROOMNAME, fo.NAME AS FOLDERNAME
            FROM DATAROOMFILESHAREDACTIVITY a
            LEFT JOIN FILEDATABASEENTITY f ON f.FILEID = a.FILEID AND f.STATE IN ('ACCESSIBLE', 'SHARED')
            LEFT JOIN DATAROOMDATABASEENTITY d ON d.DATAROOMID = f.CONTAININGDATAROOM AND d.STATE = 'AVAILABLE'
            LEFT JOIN FOLDERDATABASEENTITY fo ON fo.FOLDERID = f.PARENTID
            ORDER BY a.ID LIMIT :limit""";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final AssignedAccessRoles assignedAccessRoles;
    private final FindUserByUuid findUserByUuid;

    /**
     * The recorded files, as far as read, and the activities of those still shared, per receiving
     * user; a user is not told about the files they shared themselves.
     */
    public record Recorded(List<Long> ids, Map<SecutransferUserId, Set<DataroomFileSharedActivity>> byReceivingUser) {
    }

    @EventListener
    @Transactional
    public void on(FileContentFinalized fileContentFinalized) {
        jdbcTemplate.update("INSERT INTO DATAROOMFILESHAREDACTIVITY (FILEID) VALUES (:fileId)",
                Map.of("fileId", toBytes(fileContentFinalized.forFileId().getId())));
    }

    /**
     * The first files recorded, at most the limit; those deleted since, or in a data room in the
     * trash bin, are read but give no activity.
     */
    @Transactional(readOnly = true)
    public Recorded findRecorded(int limit) {
        final List<Long> ids = new ArrayList<>();
        final List<Shared> shared = new ArrayList<>();
        jdbcTemplate.query(RECORDED, Map.of("limit", limit), resultSet -> {
            ids.add(resultSet.getLong("ID"));
            if (resultSet.getString("DATAROOMNAME") != null && resultSet.getBytes("PARENTID") != null) {
                shared.add(new Shared(toUuid(resultSet.getBytes("CONTAININGDATAROOM")), resultSet.getString("DATAROOMNAME"),
                        toUuid(resultSet.getBytes("SHARER")), toUuid(resultSet.getBytes("PARENTID")), resultSet.getString("FOLDERNAME"),
                        resultSet.getString("NAME")));
            }
        });
        return new Recorded(ids, byReceivingUser(shared));
    }

    @Transactional
    public void forget(List<Long> ids) {
        if (!ids.isEmpty()) {
            jdbcTemplate.update("DELETE FROM DATAROOMFILESHAREDACTIVITY WHERE ID IN (:ids)", Map.of("ids", ids));
        }
    }

    private Map<SecutransferUserId, Set<DataroomFileSharedActivity>> byReceivingUser(List<Shared> shared) {
        final Map<String, String> sharerNames = findUserByUuid.findDisplayLabelsByUuids(
                        shared.stream().map(file -> file.sharerId().toString()).distinct().toList()).stream()
                .collect(Collectors.toMap(IUserRepository.UserDisplayLabelWithUuid::getUuid,
                        IUserRepository.UserDisplayLabelWithUuid::displayLabel, (a, _) -> a));
        final Map<UUID, List<UUID>> membersByDataroom = new HashMap<>();
        final Map<List<UUID>, Boolean> mayRead = new HashMap<>();
        final Map<SecutransferUserId, Set<DataroomFileSharedActivity>> byReceivingUser = new LinkedHashMap<>();
        for (Shared file : shared) {
            final String sharerName = sharerNames.get(file.sharerId().toString());
            if (sharerName == null) {
                continue;
            }
            // A file directly in the data room is listed under the data room itself.
            final DataroomFileSharedActivity activity = file.folderName() == null
                    ? new DataroomFileSharedActivity(file.dataroomId(), file.dataroomName(), file.sharerId(), sharerName,
                    file.dataroomId(), file.dataroomName(), file.name())
                    : new DataroomFileSharedActivity(file.dataroomId(), file.dataroomName(), file.sharerId(), sharerName,
                    file.parentId(), file.folderName(), file.name());
            final ParentId parent = ParentId.from(RawParentId.from(file.parentId()), DataroomId.from(file.dataroomId()));
            for (UUID member : membersByDataroom.computeIfAbsent(file.dataroomId(), this::membersOf)) {
                if (!member.equals(file.sharerId()) && mayRead.computeIfAbsent(List.of(file.parentId(), member),
                        _ -> assignedAccessRoles.findRoleFor(parent, SecutransferUserId.from(member)).isPresent())) {
                    byReceivingUser.computeIfAbsent(SecutransferUserId.from(member), _ -> new LinkedHashSet<>()).add(activity);
                }
            }
        }
        return byReceivingUser;
    }

    /**
     * The users holding a role on the data room or on one of its folders.
     */
    private List<UUID> membersOf(UUID dataroomId) {
        return jdbcTemplate.query("SELECT DISTINCT TOSECUTRANSFERUSERID FROM ASSIGNEDACCESSROLEDATABASEENTITY WHERE FORDATAROOMID = :dataroomId",
                Map.of("dataroomId", toBytes(dataroomId)), (resultSet, _) -> toUuid(resultSet.getBytes(1)));
    }

    private record Shared(UUID dataroomId, String dataroomName, UUID sharerId, UUID parentId, String folderName, String name) {
    }
}
