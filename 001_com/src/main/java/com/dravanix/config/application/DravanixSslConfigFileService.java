/*
 * Keeps the bytes of the server's TLS keystore in a file of the config folder under the home
 * folder (see HomeFolderUtil). A missing file reads as no data; a write replaces the file whole,
 * so a reader never sees half of a keystore.
 */
package com.dravanix.config.application;

import com.dravanix.config.infrastructure.ConfigurationFileServiceException;
import com.dravanix.util.HomeFolderUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Log4j2
@Component
public class DravanixSslConfigFileService {

    private static final String KEYSTORE_FILE_NAME = "dravanix-ssl.jks";

    public String getKeystoreFileName() {
        return KEYSTORE_FILE_NAME;
    }

    /**
     * The keystore's bytes; empty when there is no keystore file yet.
     */
    public byte[] retrieveFile() throws ConfigurationFileServiceException {
        var file = keystoreFile();
        try {
            return Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            log.debug("No keystore file {} yet", file);
            return new byte[0];
        } catch (IOException e) {
            throw new ConfigurationFileServiceException("Could not read " + file, e);
        }
    }

    /**
     * Writes the bytes beside the keystore file first and then moves them in its place.
     */
    public void storeFile(byte[] keystoreData) throws ConfigurationFileServiceException {
        var file = keystoreFile();
        try {
            var written = Files.write(file.resolveSibling(KEYSTORE_FILE_NAME + ".new"), keystoreData);
            try {
                Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(written, file, StandardCopyOption.REPLACE_EXISTING);
            }
            log.info("Keystore file {} saved", file);
        } catch (IOException e) {
            throw new ConfigurationFileServiceException("Could not write " + file, e);
        }
    }

    private static Path keystoreFile() throws ConfigurationFileServiceException {
        try {
            return HomeFolderUtil.getInstance().getConfigHomeFolder().resolve(KEYSTORE_FILE_NAME);
        } catch (UncheckedIOException e) {
            throw new ConfigurationFileServiceException("Could not reach the config folder", e.getCause());
        }
    }
}
