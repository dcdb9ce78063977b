/*
 * Resolves a raw parent uuid to the data room it names or else to the available folder it names;
 * anything else is a parent that does not exist.
 */
package com.dravanix.dataroom.domain.commons.infrastructure;

import com.dravanix.dataroom.domain.commons.model.parent.Parent;
import com.dravanix.dataroom.domain.commons.model.parent.ValidatedParentResolver;
import com.dravanix.dataroom.domain.dataroom.model.DataroomId;
import com.dravanix.dataroom.domain.dataroom.model.Datarooms;
import com.dravanix.dataroom.domain.file.model.errors.FilesErrorCode;
import com.dravanix.dataroom.domain.folder.model.Folder;
import com.dravanix.dataroom.domain.folder.model.FolderId;
import com.dravanix.dataroom.domain.folder.model.Folders;
import com.dravanix.domain.commons.model.ErrorCode;

import io.vavr.control.Either;

import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Both lookups below run inside one read-only transaction, so the data room and folder reads see
 * the same state.
 */
@Service
public class DataroomOrFolderParentResolver implements ValidatedParentResolver {

    private final Datarooms datarooms;
    private final Folders folders;

    /**
     * The qualifier binds the Datarooms bean named "datarooms", the one DataroomDatabaseRepository
     * registers.
     */
    public DataroomOrFolderParentResolver(@Qualifier("datarooms") Datarooms datarooms, Folders folders) {
        this.datarooms = datarooms;
        this.folders = folders;
    }

    @Override
    @Transactional(readOnly = true)
    public Either<ErrorCode, Parent> getParentEither(UUID rawParentId) {
        // The data room lookup comes first, so a uuid that names a data room is never tried as a
        // folder. The identity map only widens Optional<Dataroom> to Optional<Parent> so that or()
        // can chain the folder lookup. A folder that exists but is not available counts as
        // missing.
        Optional<Parent> parent = datarooms.findBy(DataroomId.from(rawParentId)).<Parent>map(dataroom -> dataroom)
                .or(() -> folders.findById(FolderId.from(rawParentId)).filter(Folder::isAvailable));
        // Any miss, whether no data room or no available folder, becomes
        // Left(PARENT_DOES_NOT_EXIST); a hit becomes Right with the parent that was found.
        return parent.<Either<ErrorCode, Parent>>map(Either::right)
                .orElseGet(() -> Either.left(FilesErrorCode.PARENT_DOES_NOT_EXIST));
    }
}
