/*
 * Removes what the legacy storage layout left in an S3 bucket: the "<uuid>.dat" objects it kept
 * beside the "<uuid>.bin" binaries. The current layout stores nothing but binaries, so every
 * ".dat" object is deleted. An object the storage cannot read (its HEAD fails other than with 404)
 * is counted as an error and stays; the delete itself completes in the background.
 */
package com.dravanix.storage;

import static com.dravanix.server.manager.storage.IStorageManager.SUFFIX_DAT;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class LegacyS3StorageMigration {

    public record MigrationResult(int datFilesDeleted, int errors) {
    }

    private final S3V2Storage storage;

    public MigrationResult run() {
        int deleted = 0;
        int errors = 0;
        for (String name : storage.getFileNames("*." + SUFFIX_DAT)) {
            try {
                // deleteFileByName skips an object it cannot read without saying so; this check throws instead
                if (storage.checkFileExists(name)) {
                    storage.deleteFileByName(name);
                    deleted++;
                }
            } catch (RuntimeException e) {
                log.error("Could not delete the legacy object '{}' from S3 storage", name, e);
                errors++;
            }
        }
        return new MigrationResult(deleted, errors);
    }
}
