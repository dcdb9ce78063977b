/*
 * Migrates legacy storage formats once, choosing at construction which config key records
 * completion: the on-prem key when any DiskStorage is configured, otherwise the plain key. With a
 * disk storage, doInit migrates disk and S3 storages on the startup thread and throws if any file
 * failed. Without one, doInit flags itself for retry and hands the S3 migration to the task
 * executor. That job stores the config key itself, and only when no file failed. Every per-storage
 * migration returns its error count, which both paths add up.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.storage.DiskStorage;
import com.dravanix.storage.IStorage;
import com.dravanix.storage.LegacyDiskStorageMigration;
import com.dravanix.storage.LegacyS3StorageMigration;
import com.dravanix.storage.S3V2Storage;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Migrates files stored in the legacy storage formats to the current ones, running once
 * (tracked via {@code dravanix.init.legacy.storage.format.migrated.onprem} if a disk storage is present,
 * otherwise via {@code dravanix.init.legacy.storage.format.migrated}).
 *
 * <p>
 * <b>With a disk storage:</b> all storages are migrated synchronously at startup. If any file fails
 * to migrate, the startup is aborted and the migration retries on the next startup.
 * </p>
 *
 * <p>
 * <b>Without a disk storage:</b> the S3 storages are migrated in the background. The config key is
 * only persisted once every file was migrated without errors; otherwise the migration retries on the
 * next startup.
 * </p>
 */
@Log4j2
@Order(9)
@Component
public class LegacyStorageFormatMigrationInitializer extends BaseOneTimeStartupInitializer {

    /**
     * The config key, which tracks, whether the legacy storage format migration without a disk
     * storage has already successfully run.
     */
    static final String CONFIG_KEY = "dravanix.init.legacy.storage.format.migrated";

    /**
     * The config key, which tracks, whether the legacy storage format migration with a local disk
     * storage has already successfully run.
     */
    static final String DISK_STORAGE_CONFIG_KEY = "dravanix.init.legacy.storage.format.migrated.onprem";

    /**
     * The content of this list decides the config key, enabled() and which path doInit takes.
     */
    private final List<IStorage> storages;
    private final AsyncTaskExecutor taskExecutor;
    /**
     * Kept in addition to passing it to the base class, because the background job writes the
     * completion flag itself.
     */
    private final StoreConfig storeConfig;

    public LegacyStorageFormatMigrationInitializer(LoadConfig loadConfig, StoreConfig storeConfig, @Qualifier("storages") List<IStorage> storages, AsyncTaskExecutor taskExecutor) {
        // hasDiskStorage is static so it can run before the super call. The key depends on the
        // storages, so adding a disk storage later makes the migration check a different key.
        super(loadConfig, storeConfig, hasDiskStorage(storages) ? DISK_STORAGE_CONFIG_KEY : CONFIG_KEY);
        this.storeConfig = storeConfig;
        this.storages = storages;
        this.taskExecutor = taskExecutor;
    }

    /**
     * A storage list holding neither DiskStorage nor S3V2Storage disables the initializer
     * entirely.
     */
    @Override
    public boolean enabled() {
        // only run the migration, if disk or S3 storages are used
        return storages.stream()
                .anyMatch(storage -> storage instanceof DiskStorage || storage instanceof S3V2Storage);
    }

    @Override
    protected void doInit() throws IOException {
        // without a disk storage, run the S3 migration in the background, see javadoc
        if (!hasDiskStorage(storages)) {
            // The base class must not record completion, because doInit returns before the
            // migration finishes.
            setShouldRetryOnNextStartup(true); // the background task marks the migration as executed itself
            // Startup continues without waiting for this job.
            taskExecutor.execute(this::migrateS3StoragesInBackground);
            return;
        }
        // migrate all storages synchronously; any failure aborts the startup
        int failedFiles = 0;
        // Errors are summed instead of thrown per storage, so every storage is attempted before
        // the single exception. Other storage types are skipped. Example: 2 failed disk files plus
        // 1 failed S3 file give one exception reporting 3.
        for (IStorage storage : storages) {
            if (storage instanceof DiskStorage diskStorage) {
                // An IOException from a disk migration leaves doInit at once, skipping the
                // remaining storages.
                failedFiles += migrateDiskStorage(diskStorage);
            } else if (storage instanceof S3V2Storage s3Storage) {
                failedFiles += migrateS3Storage(s3Storage);
            }
        }
        if (failedFiles > 0) {
            throw new IllegalStateException("Legacy storage format migration failed for " + failedFiles + " files (see the errors logged above) — not serving with a partially migrated storage. The migration retries on the next startup.");
        }
    }

    private static boolean hasDiskStorage(List<IStorage> storages) {
        return storages.stream()
                .anyMatch(DiskStorage.class::isInstance);
    }

    /**
     * Runs on an executor thread with no caller to report to, so RuntimeExceptions are caught and
     * only logged. The key then stays unset and the migration reruns on the next startup. Only
     * S3V2Storage entries are handled, because this path runs only when no DiskStorage exists.
     */
    private void migrateS3StoragesInBackground() {
        try {
            int failedFiles = 0;
            for (IStorage storage : storages) {
                if (storage instanceof S3V2Storage s3Storage) {
                    failedFiles += migrateS3Storage(s3Storage);
                }
            }
            if (failedFiles == 0) {
                // all files are migrated, mark the migration as executed
                markExecutedFromBackground();
            } else {
                log.error("Legacy S3 storage format migration failed for {} files (see the errors logged above) — it retries on the next startup", failedFiles);
            }
        } catch (RuntimeException e) {
            log.error("Legacy S3 storage format migration failed — it retries on the next startup", e);
        }
    }

    /**
     * Persists the executed state from the background job. A failed persistence can only be logged.
     */
    private void markExecutedFromBackground() {
        // enabledConfigKey is CONFIG_KEY here, since this path runs only without a disk storage.
        // storeValue reports failure as a present Optional rather than by throwing.
        Optional<?> error = storeConfig.storeValue(ConfigKey.of(enabledConfigKey), true);
        if (error.isPresent()) {
            log.error("Legacy S3 storage format migration completed in the background, but {} could not be set to state executed [{}] — it reruns on the next startup", enabledConfigKey, error.get());
        } else {
            log.info("Legacy S3 storage format migration completed in the background; set {} to state executed", enabledConfigKey);
        }
    }

    /**
     * @return the number of files that could not be migrated (<code>0</code> on success)
     */
    int migrateDiskStorage(DiskStorage diskStorage) throws IOException {
        // The result carries several counts, but only its error count is returned and decides
        // success.
        LegacyDiskStorageMigration.MigrationResult result = new LegacyDiskStorageMigration(diskStorage).run();
        log.info("Legacy disk storage format migration finished: {} .closed files migrated, {} .open files deleted, {} plaintext .bin files re-encrypted, {} .dat files deleted, {} unreadable .dat files deleted, {} errors",
                result.closedFilesMigrated(), result.openFilesDeleted(), result.binFilesReencrypted(), result.datFilesDeleted(), result.unreadableDatFilesDeleted(), result.errors());
        return result.errors();
    }

    /**
     * @return the number of files that could not be migrated (<code>0</code> on success)
     */
    int migrateS3Storage(S3V2Storage s3Storage) {
        LegacyS3StorageMigration.MigrationResult result = new LegacyS3StorageMigration(s3Storage).run();
        log.info("Legacy S3 storage format migration finished: {} .dat files deleted, {} errors",
                result.datFilesDeleted(), result.errors());
        return result.errors();
    }

}
