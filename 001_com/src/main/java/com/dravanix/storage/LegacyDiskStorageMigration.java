/*
 * Brings a disk storage folder from the legacy layout to the current one, in which every object is
 * one encrypted "<uuid>.bin" file (see DiskStorage). The legacy layout wrote an object as
 * "<name>.open", renamed it "<name>.closed" once complete, and kept beside each object it stored
 * unencrypted a "<uuid>.dat" file holding the object's length in bytes as decimal text. In this
 * order: ".closed" files take their "<uuid>.bin" name, ".open" files (writes that never finished)
 * are deleted, a ".bin" as long as its ".dat" says is plaintext and gets encrypted (an encrypted one
 * is 16 bytes longer), and every ".dat" is deleted, one holding no length counted as unreadable.
 * A file that fails is logged, counted as an error and left for the next run.
 */
package com.dravanix.storage;

import static com.dravanix.server.manager.storage.IStorageManager.SUFFIX_BIN;
import static com.dravanix.server.manager.storage.IStorageManager.SUFFIX_DAT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.Strings;

@Log4j2
public class LegacyDiskStorageMigration {

    public record MigrationResult(int closedFilesMigrated, int openFilesDeleted, int binFilesReencrypted,
                                  int datFilesDeleted, int unreadableDatFilesDeleted, int errors) {
    }

    private static final String CLOSED = ".closed";
    private static final String OPEN = ".open";
    /**
     * Longer than any decimal length with surrounding white space.
     */
    private static final int MAX_DAT_SIZE = 64;

    private final DiskStorage storage;
    private int closed;
    private int open;
    private int reencrypted;
    private int datDeleted;
    private int unreadableDat;
    private int errors;

    public LegacyDiskStorageMigration(DiskStorage storage) {
        this.storage = storage;
    }

    /**
     * @throws IOException if the storage's folder cannot be found
     */
    public MigrationResult run() throws IOException {
        Path folder = folderOf(storage);
        for (String name : storage.getFileNames("*" + CLOSED)) {
            String target = Strings.CS.removeEnd(Strings.CS.removeEnd(name, CLOSED), "." + SUFFIX_BIN) + "." + SUFFIX_BIN;
            attempt(name, () -> {
                if (storage.checkFileExists(target)) {
                    throw new IOException("'" + target + "' exists already");
                }
                storage.moveFile(name, target);
                closed++;
            });
        }
        for (String name : storage.getFileNames("*" + OPEN)) {
            attempt(name, () -> {
                storage.deleteFileByName(name);
                open++;
            });
        }
        for (String name : storage.getFileNames("*." + SUFFIX_DAT)) {
            attempt(name, () -> migrateDat(folder, name));
        }
        return new MigrationResult(closed, open, reencrypted, datDeleted, unreadableDat, errors);
    }

    private void migrateDat(Path folder, String datName) throws IOException {
        Path dat = folder.resolve(datName);
        String text = Files.size(dat) > MAX_DAT_SIZE ? "" : new String(Files.readAllBytes(dat), StandardCharsets.US_ASCII).strip();
        if (!text.matches("\\d{1,18}")) {
            storage.deleteFileByName(datName);
            unreadableDat++;
            return;
        }
        long length = Long.parseLong(text);
        String binName = Strings.CS.removeEnd(datName, "." + SUFFIX_DAT) + "." + SUFFIX_BIN;
        Path bin = folder.resolve(binName);
        if (Files.isRegularFile(bin) && Files.size(bin) == length) {
            // putFile writes the encrypted copy aside and then replaces the plaintext with it
            storage.putFile(binName, Files.newInputStream(bin), length);
            reencrypted++;
        }
        storage.deleteFileByName(datName);
        datDeleted++;
    }

    private void attempt(String name, Step step) {
        try {
            step.run();
        } catch (IOException | RuntimeException e) {
            log.error("Could not migrate '{}' of the legacy disk storage layout", name, e);
            errors++;
        }
    }

    /**
     * DiskStorage reads every file as encrypted; the legacy files are read as they lie, in the
     * storage's folder.
     */
    private static Path folderOf(DiskStorage storage) {
        return storage.folder();
    }

    @FunctionalInterface
    private interface Step {
        void run() throws IOException;
    }
}
