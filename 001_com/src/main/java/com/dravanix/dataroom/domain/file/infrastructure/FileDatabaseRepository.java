/*
 * The data room files in FILEDATABASEENTITY. The state column tells the file's kind: announced
 * (INTENDED_FOR_SHARING), uploaded and waiting for review (UPLOADED), or accessible (ACCESSIBLE,
 * SHARED); deleted files are not found. An uploaded content moves its file on to review, and the
 * review's end makes it accessible or deletes it. The chunk size column tells whether the content
 * comes in chunks.
 */
package com.dravanix.dataroom.domain.file.infrastructure;

import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toBytes;
import static com.dravanix.dataroom.domain.commons.infrastructure.BinaryUuid.toUuid;

import com.dravanix.dataroom.domain.commons.model.parentid.ParentId;
import com.dravanix.dataroom.domain.commons.model.parentid.RawParentId;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.file.model.AccessibleFile;
import com.dravanix.dataroom.domain.file.model.File;
import com.dravanix.dataroom.domain.file.model.FileInformation;
import com.dravanix.dataroom.domain.file.model.FileIntendedForSharing;
import com.dravanix.dataroom.domain.file.model.Files;
import com.dravanix.dataroom.domain.file.model.ReviewResult;
import com.dravanix.dataroom.domain.file.model.UploadedFile;
import com.dravanix.dataroom.domain.filecontent.application.DetermineChunkInformationService;
import com.dravanix.dataroom.domain.filecontent.model.FileContentChunkInformation;
import com.dravanix.dataroom.domain.filecontent.model.FileContentUploaded;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.domain.commons.model.FileId;
import com.dravanix.domain.commons.model.FileSize;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@RequiredArgsConstructor
public class FileDatabaseRepository implements Files, DetermineChunkInformationService {

    /**
     * Column list shared by every query that builds a File through toFile, so its names must match
     * what toFile reads. The trailing space lets a WHERE clause be appended directly.
     */
    private static final String COLUMNS = "SELECT FILEID, NAME, SIZE, PARENTID, CONTAININGDATAROOM, SHARER, STATE FROM FILEDATABASEENTITY ";
    /**
     * Both ACCESSIBLE and SHARED count as accessible, and toFile maps both to AccessibleFile.
     */
    private static final String ACCESSIBLE_STATES = "STATE IN ('ACCESSIBLE', 'SHARED')";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public Optional<File> findById(FileId fileId) {
        // DELETED rows are excluded, so a deleted file looks unknown, while any other state is
        // found and typed by toFile. Taking the first row gives empty when nothing matches.
        return jdbcTemplate.query(COLUMNS + "WHERE FILEID = :fileId AND STATE <> 'DELETED'",
                Map.of("fileId", toBytes(fileId.getId())), FileDatabaseRepository::toFile).stream().findFirst();
    }

    @Override
    public Page<File> findPageForParentInStateSharedAndAccessible(ParentId parentId, Pageable pageable) {
        // Both overloads filter by the parent's own uuid only; the data room id held in ParentId
        // plays no part in the query.
        return findPageForParent(parentId.getRawParentId().getId(), pageable);
    }

    @Override
    public Page<File> findPageForParentInStateSharedAndAccessible(FolderId folderId, Pageable pageable) {
        return findPageForParent(folderId.getId(), pageable);
    }

    private Page<File> findPageForParent(UUID parentId, Pageable pageable) {
        Map<String, Object> parameters = Map.of("parentId", toBytes(parentId));
        // Sorting by NAME and then ID gives a stable order, so LIMIT/OFFSET pages do not skip or
        // repeat files that share a name.
        String query = COLUMNS + "WHERE PARENTID = :parentId AND " + ACCESSIBLE_STATES + " ORDER BY NAME, ID";
        // An unpaged request returns every matching file in one page, with no count query.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(jdbcTemplate.query(query, parameters, FileDatabaseRepository::toFile));
        }
        // The count uses the same WHERE clause as the page query, so the total agrees with the
        // rows paged through.
        Long total = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM FILEDATABASEENTITY WHERE PARENTID = :parentId AND "
                + ACCESSIBLE_STATES, parameters, Long.class);
        // A new map is built because Map.of is immutable. For example, zero-based page 2 of size
        // 20 gives LIMIT 20 OFFSET 40.
        List<File> page = jdbcTemplate.query(query + " LIMIT :limit OFFSET :offset", Map.of("parentId", toBytes(parentId),
                "limit", pageable.getPageSize(), "offset", pageable.getOffset()), FileDatabaseRepository::toFile);
        // A null count falls back to a total of 0.
        return new PageImpl<>(page, pageable, total == null ? 0 : total);
    }

    @Override
    public List<File> findAllFilesToBeReviewed(ReviewResult reviewResult) {
        // Only UPLOADED files are candidates, narrowed further by the review column, which stores
        // the enum constant's name.
        return jdbcTemplate.query(COLUMNS + "WHERE STATE = 'UPLOADED' AND REVIEW = :review",
                Map.of("review", reviewResult.name()), FileDatabaseRepository::toFile);
    }

    @Override
    @Transactional
    public void completeReview(FileId fileId, ReviewResult reviewResult) {
        // ACCEPTED sets SHARED. Every other result, BLOCKED as well as INTENDED_FOR_REVIEW, sets
        // DELETED, which hides the file from findById and the page queries. The review column
        // records the result either way.
        jdbcTemplate.update("UPDATE FILEDATABASEENTITY SET STATE = :state, REVIEW = :review WHERE FILEID = :fileId",
                Map.of("state", reviewResult == ReviewResult.ACCEPTED ? "SHARED" : "DELETED",
                        "review", reviewResult.name(), "fileId", toBytes(fileId.getId())));
    }

    /**
     * The uploaded content sends its file to review.
     */
    @EventListener
    @Transactional
    public void on(FileContentUploaded fileContentUploaded) {
        // Runs when the content upload is published: the file moves to UPLOADED with review
        // INTENDED_FOR_REVIEW, which findAllFilesToBeReviewed(INTENDED_FOR_REVIEW) then picks up.
        // The update joins any transaction active where the event is published.
        jdbcTemplate.update("UPDATE FILEDATABASEENTITY SET STATE = 'UPLOADED', REVIEW = :review WHERE FILEID = :fileId",
                Map.of("review", ReviewResult.INTENDED_FOR_REVIEW.name(), "fileId", toBytes(fileContentUploaded.forFileId().getId())));
    }

    @Override
    public FileContentChunkInformation determineChunkInformationForFile(FileId fileId) {
        // Reading with getObject(…, Long.class) keeps a SQL NULL as null instead of 0, so a
        // missing chunk size can be told apart.
        List<Long> chunkSizes = jdbcTemplate.query("SELECT CHUNKSIZE FROM FILEDATABASEENTITY WHERE FILEID = :fileId",
                Map.of("fileId", toBytes(fileId.getId())), (resultSet, row) -> resultSet.getObject(1, Long.class));
        // No row, or a null CHUNKSIZE, means the content is stored in one piece. Otherwise the
        // stored value is the chunk size of the segments.
        return chunkSizes.isEmpty() || chunkSizes.getFirst() == null
                ? new FileContentChunkInformation.NotChunked()
                : new FileContentChunkInformation.ChunkedSegments(chunkSizes.getFirst());
    }

    /**
     * Maps one row selected by COLUMNS to a File. Each uuid column is read as its 16 bytes and
     * decoded with BinaryUuid.
     */
    private static File toFile(ResultSet resultSet, int row) throws SQLException {
        FileInformation information = FileInformation.from(FileId.from(toUuid(resultSet.getBytes("FILEID"))),
                resultSet.getString("NAME"), new FileSize(resultSet.getLong("SIZE")),
                ParentId.from(RawParentId.from(toUuid(resultSet.getBytes("PARENTID"))),
                        DataroomId.from(toUuid(resultSet.getBytes("CONTAININGDATAROOM")))),
                SecutransferUserId.from(toUuid(resultSet.getBytes("SHARER"))));
        // INTENDED_FOR_SHARING and UPLOADED get their own types. Any other state, ACCESSIBLE and
        // SHARED included, becomes an AccessibleFile.
        return switch (resultSet.getString("STATE")) {
            case "INTENDED_FOR_SHARING" -> FileIntendedForSharing.from(information);
            case "UPLOADED" -> UploadedFile.from(information);
            default -> AccessibleFile.from(information);
        };
    }
}
