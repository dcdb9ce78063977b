/*
 * A storage back end that keeps each object as one file in a folder on the local disk, encrypted
 * with the storage key (AES in counter mode, a fresh random IV at the head of every file), so
 * byte ranges can be read without decrypting what comes before them. A relative folder is taken
 * below the server's home folder. Files are written to a work folder first and moved into place
 * once complete, so a half-written object never shows under its name; multipart uploads keep
 * their parts in a folder of their own until they are completed. Used space counts the
 * plaintext bytes of the stored objects: a scan at construction plus every change made since.
 */
package com.dravanix.storage;

import com.dravanix.io.FingerprintInputStream;
import com.dravanix.server.manager.quota.Quota;
import com.dravanix.storage.exception.StorageWriteException;
import com.dravanix.util.HomeFolderUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

@Log4j2
public class DiskStorage implements IStorage {

    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * Length of the IV at the head of each file; also the cipher's block length.
     */
    private static final int IV_LENGTH = 16;
    private static final String TEMPORARY_SUFFIX = ".tmp";
    private static final String BINARY_SUFFIX = ".bin";
    /**
     * Folders of half-written files and of multipart parts. Their names start with a dot, which
     * no object name may, so they never mix with the objects.
     */
    private static final String WORK_FOLDER = ".work";
    private static final String MULTIPART_FOLDER = ".multipart";
    private static final String MULTIPART_KEY_FILE = "key";
    /**
     * A part file is named "<part number>.<hex MD5 of the part>".
     */
    private static final Pattern PART_FILE = Pattern.compile("(\\d{1,5})\\.([0-9a-f]{32})");
    private static final int MAX_PART_NUMBER = 10_000;
    /**
     * Work files older than this at start-up were left by a write that never finished.
     */
    private static final Duration ABANDONED_WORK_FILE_AGE = Duration.ofHours(1);

    private final Path folder;
    private final Path workFolder;
    private final Path multipartFolder;
    private final SecretKey secretKey;
    private final SecureRandom secureRandom = new SecureRandom();
    private final AtomicLong usedSpace = new AtomicLong();
    private volatile boolean locked;
    private volatile Quota globalQuota;

    /**
     * Creates the folder when missing and adds up the space its objects use.
     *
     * @param home      the storage folder; a relative path lies below the server's home folder
     * @param secretKey the AES key every file is encrypted with
     * @throws IOException if the folder cannot be created or read
     * @throws IllegalArgumentException if the key is no usable AES key
     */
    public DiskStorage(Path home, SecretKey secretKey) throws IOException {
        this.folder = (home.isAbsolute() ? home : HomeFolderUtil.getInstance().getHomeFolder().resolve(home)).normalize();
        this.workFolder = folder.resolve(WORK_FOLDER);
        this.multipartFolder = folder.resolve(MULTIPART_FOLDER);
        this.secretKey = secretKey;
        // fails here rather than on the first upload when the key does not fit the cipher
        cipher(Cipher.ENCRYPT_MODE, new byte[IV_LENGTH]);
        Files.createDirectories(workFolder);
        Files.createDirectories(multipartFolder);
        removeAbandonedWorkFiles();
        long used = 0L;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, Files::isRegularFile)) {
            for (Path file : files) {
                used += plaintextSize(Files.size(file));
            }
        }
        usedSpace.addAndGet(used);
        log.info("Disk storage in '{}' holds {} bytes", folder, used);
    }

    /**
     * Always true: the constructor adds up the existing files before it returns.
     */
    @Override
    public boolean isUsedSpaceInitialized() {
        return true;
    }

    @Override
    public boolean checkFileExists(String slotUuid) {
        return Files.isRegularFile(resolve(slotUuid));
    }

    @Override
    public void copyFile(String sourceUuid, String targetUuid) throws StorageWriteException {
        Path source = resolve(sourceUuid);
        Path target = resolve(targetUuid);
        Path work = newWorkFile();
        try {
            // the encrypted bytes are copied as they are: the IV travels with them
            Files.copy(source, work);
            long size = plaintextSize(Files.size(work));
            moveIntoPlace(work, target, size);
        } catch (IOException e) {
            deleteQuietly(work);
            throw new StorageWriteException("Could not copy '" + sourceUuid + "' to '" + targetUuid + "'", e);
        }
    }

    @Override
    public void moveFile(String sourceUuid, String targetUuid) throws StorageWriteException {
        Path source = resolve(sourceUuid);
        Path target = resolve(targetUuid);
        try {
            long size = plaintextSize(Files.size(source));
            long replaced = sizeIfPresent(target);
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // the moved bytes were counted already; only a replaced target frees space
            usedSpace.addAndGet(-replaced);
            log.debug("Moved '{}' ({} bytes) to '{}'", sourceUuid, size, targetUuid);
        } catch (IOException e) {
            throw new StorageWriteException("Could not move '" + sourceUuid + "' to '" + targetUuid + "'", e);
        }
    }

    @Override
    public long getFileSize(String slotUuid) {
        try {
            return sizeIfPresent(resolve(slotUuid));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the size of '" + slotUuid + "'", e);
        }
    }

    @Override
    public void deleteFileByName(String slotUuid) {
        Path file = resolve(slotUuid);
        try {
            long size = sizeIfPresent(file);
            if (Files.deleteIfExists(file)) {
                usedSpace.addAndGet(-size);
                log.debug("Deleted '{}' from disk storage", slotUuid);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete '" + slotUuid + "'", e);
        }
    }

    /**
     * @return the decrypted content, or null when there is no such file
     */
    @Override
    public InputStream getFile(String fileName, String storageSlotUuid) {
        return open(fileName, 0L, -1L);
    }

    /**
     * A range reaching past the end yields the bytes up to the end.
     *
     * @return the decrypted range, or null when there is no such file
     */
    @Override
    public InputStream getFile(String fileName, String storageSlotUuid, long offsetInByte, long lengthInByte) {
        if (offsetInByte < 0 || lengthInByte < 0) {
            throw new IllegalArgumentException("Invalid range: offset " + offsetInByte + ", length " + lengthInByte);
        }
        return open(fileName, offsetInByte, lengthInByte);
    }

    /**
     * Replaces an existing file of that name once the new one is complete.
     *
     * @throws IOException if the stream or the disk fails, or the stream does not deliver exactly
     *                     contentLength bytes; nothing is stored then
     */
    @Override
    public void putFile(String slotUuid, InputStream inputStream, long contentLength) throws IOException {
        Path target = resolve(slotUuid);
        Path work = newWorkFile();
        try (InputStream in = inputStream) {
            long written = writeEncrypted(in, work);
            if (written != contentLength) {
                throw new IOException("Expected " + contentLength + " bytes for '" + slotUuid + "', but the stream delivered " + written);
            }
            moveIntoPlace(work, target, written);
            log.debug("Written {} bytes of '{}' to disk storage", written, slotUuid);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(work);
            throw e;
        }
    }

    @Override
    public String beginMultipartUpload(String key) {
        resolve(key);
        String uploadId = UUID.randomUUID().toString();
        Path uploadFolder = multipartFolder.resolve(uploadId);
        try {
            Files.createDirectory(uploadFolder);
            Files.writeString(uploadFolder.resolve(MULTIPART_KEY_FILE), key, StandardCharsets.UTF_8);
        } catch (IOException e) {
            deleteFolderQuietly(uploadFolder);
            throw new UncheckedIOException("Could not begin a multipart upload for '" + key + "'", e);
        }
        return uploadId;
    }

    /**
     * A part uploaded again under the same number replaces the earlier one.
     *
     * @return the hex MD5 of the part
     */
    @Override
    public String uploadPart(String key, String uploadId, int partNumber, InputStream data, long length) {
        Path uploadFolder = uploadFolder(key, uploadId);
        if (partNumber < 1 || partNumber > MAX_PART_NUMBER) {
            throw new IllegalArgumentException("Part number must be between 1 and " + MAX_PART_NUMBER + ": " + partNumber);
        }
        Path work = newWorkFile();
        try (FingerprintInputStream in = new FingerprintInputStream(data, "MD5")) {
            long written = writeEncrypted(in, work);
            if (written != length) {
                throw new IOException("Expected " + length + " bytes for part " + partNumber + " of '" + key + "', but the stream delivered " + written);
            }
            String eTag = in.getHashString();
            for (Path earlier : findParts(uploadFolder, partNumber)) {
                Files.deleteIfExists(earlier);
            }
            Files.move(work, uploadFolder.resolve(partNumber + "." + eTag), StandardCopyOption.ATOMIC_MOVE);
            return eTag;
        } catch (IOException e) {
            deleteQuietly(work);
            throw new UncheckedIOException("Could not store part " + partNumber + " of '" + key + "'", e);
        }
    }

    /**
     * @throws IllegalArgumentException if there are no parts, a part is missing or has another
     *                                  tag, or the parts are not in ascending order
     */
    @Override
    public void completeMultipartUpload(String key, String uploadId, List<UploadPart> ordered) {
        Path uploadFolder = uploadFolder(key, uploadId);
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("A multipart upload needs at least one part: " + key);
        }
        List<Path> partFiles = new ArrayList<>();
        int previous = 0;
        for (UploadPart part : ordered) {
            if (part.partNumber() <= previous) {
                throw new IllegalArgumentException("Parts of '" + key + "' are not in ascending order");
            }
            previous = part.partNumber();
            String partFileName = part.partNumber() + "." + unquote(part.eTag());
            Path partFile = uploadFolder.resolve(partFileName);
            if (!PART_FILE.matcher(partFileName).matches() || !Files.isRegularFile(partFile)) {
                throw new IllegalArgumentException("Part " + part.partNumber() + " of '" + key + "' was not uploaded with tag " + part.eTag());
            }
            partFiles.add(partFile);
        }
        Path work = newWorkFile();
        try {
            long written;
            try (OutputStream out = encryptingStream(work)) {
                written = 0L;
                for (Path partFile : partFiles) {
                    try (InputStream in = decryptingStream(partFile, 0L)) {
                        written += in.transferTo(out);
                    }
                }
            }
            moveIntoPlace(work, resolve(key), written);
            deleteFolderQuietly(uploadFolder);
            log.debug("Assembled {} parts ({} bytes) into '{}'", partFiles.size(), written, key);
        } catch (IOException e) {
            deleteQuietly(work);
            throw new UncheckedIOException("Could not complete the multipart upload of '" + key + "'", e);
        }
    }

    /**
     * Best effort: an unknown upload or a failed removal is only logged.
     */
    @Override
    public void abortMultipartUpload(String key, String uploadId) {
        try {
            deleteFolderQuietly(uploadFolder(key, uploadId));
        } catch (IllegalArgumentException e) {
            log.info("Abort of multipart upload '{}' for '{}' found nothing to remove", uploadId, key);
        }
    }

    @Override
    public List<UploadPart> listUploadParts(String key, String uploadId) {
        Path uploadFolder = uploadFolder(key, uploadId);
        try (Stream<Path> files = Files.list(uploadFolder)) {
            return files.map(file -> PART_FILE.matcher(file.getFileName().toString()))
                    .filter(Matcher::matches)
                    .map(matcher -> new UploadPart(Integer.parseInt(matcher.group(1)), matcher.group(2)))
                    .sorted(Comparator.comparingInt(UploadPart::partNumber))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list the parts of '" + key + "'", e);
        }
    }

    @Override
    public String[] getFileNames(String fileNamePattern) {
        Pattern pattern = Pattern.compile(("\\Q" + fileNamePattern + "\\E").replace("*", "\\E.*\\Q"));
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> file.getFileName().toString())
                    .filter(name -> pattern.matcher(name).matches())
                    .toArray(String[]::new);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list the disk storage '" + folder + "'", e);
        }
    }

    @Override
    public Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore) {
        Set<String> slotUuids = new LinkedHashSet<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + BINARY_SUFFIX)) {
            for (Path file : files) {
                FileTime lastModified = Files.getLastModifiedTime(file);
                if (Files.isRegularFile(file) && lastModified.toInstant().isBefore(lastModifiedBefore)) {
                    String name = file.getFileName().toString();
                    slotUuids.add(name.substring(0, name.length() - BINARY_SUFFIX.length()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list the disk storage '" + folder + "'", e);
        }
        return slotUuids;
    }

    @Override
    public long getUsedSpace() {
        return usedSpace.get();
    }

    @Override
    public String getTemporaryBinaryName(String binaryName) {
        return binaryName + TEMPORARY_SUFFIX;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setGlobalQuota(Quota globalQuota) {
        this.globalQuota = globalQuota;
    }

    @Override
    public Quota getGlobalQuota() {
        return globalQuota;
    }

    /**
     * The file of an object; names must stay inside the folder and may not start with a dot.
     */
    private Path resolve(String name) {
        if (name == null || name.isEmpty() || name.startsWith(".")) {
            throw new IllegalArgumentException("Invalid storage object name: '" + name + "'");
        }
        Path file = folder.resolve(name).normalize();
        if (!folder.equals(file.getParent())) {
            throw new IllegalArgumentException("Invalid storage object name: '" + name + "'");
        }
        return file;
    }

    private Path uploadFolder(String key, String uploadId) {
        resolve(key);
        Path uploadFolder;
        try {
            uploadFolder = multipartFolder.resolve(UUID.fromString(uploadId).toString());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IllegalArgumentException("No multipart upload " + uploadId + " for '" + key + "'", e);
        }
        try {
            if (!key.equals(Files.readString(uploadFolder.resolve(MULTIPART_KEY_FILE), StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException("No multipart upload " + uploadId + " for '" + key + "'");
            }
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("No multipart upload " + uploadId + " for '" + key + "'", e);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the multipart upload " + uploadId, e);
        }
        return uploadFolder;
    }

    /**
     * Tags may come back quoted, as S3 hands them out.
     */
    private static String unquote(String eTag) {
        return eTag != null && eTag.length() >= 2 && eTag.startsWith("\"") && eTag.endsWith("\"")
                ? eTag.substring(1, eTag.length() - 1)
                : String.valueOf(eTag);
    }

    private static List<Path> findParts(Path uploadFolder, int partNumber) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(uploadFolder, partNumber + ".*")) {
            List<Path> parts = new ArrayList<>();
            files.forEach(parts::add);
            return parts;
        }
    }

    private InputStream open(String fileName, long offset, long length) {
        Path file = resolve(fileName);
        try {
            InputStream in = decryptingStream(file, offset);
            return length < 0 ? in : BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get();
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read '" + fileName + "' from disk storage", e);
        }
    }

    /**
     * Opens the file's plaintext at the given offset: counter mode lets the cipher start at the
     * block holding the offset, and only the bytes before the offset within that block are
     * decrypted and dropped.
     */
    private InputStream decryptingStream(Path file, long offset) throws IOException {
        InputStream raw = Files.newInputStream(file);
        try {
            byte[] iv = raw.readNBytes(IV_LENGTH);
            if (iv.length != IV_LENGTH) {
                throw new IOException("Storage file '" + file.getFileName() + "' is truncated");
            }
            if (offset >= plaintextSize(Files.size(file))) {
                raw.close();
                return InputStream.nullInputStream();
            }
            long block = offset / IV_LENGTH;
            raw.skipNBytes(block * IV_LENGTH);
            InputStream in = new CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, addToCounter(iv, block)));
            IOUtils.skipFully(in, offset % IV_LENGTH);
            return in;
        } catch (IOException | RuntimeException e) {
            raw.close();
            throw e;
        }
    }

    private OutputStream encryptingStream(Path file) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);
        OutputStream raw = new BufferedOutputStream(Files.newOutputStream(file), 64 * 1024);
        raw.write(iv);
        return new CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, iv));
    }

    /**
     * @return the number of plaintext bytes written
     */
    private long writeEncrypted(InputStream in, Path file) throws IOException {
        try (OutputStream out = encryptingStream(file)) {
            return in.transferTo(out);
        }
    }

    private Cipher cipher(int mode, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, secretKey, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("The storage key cannot be used for " + TRANSFORMATION, e);
        }
    }

    /**
     * The counter block {@code blocks} blocks after the IV, counting the whole 16 bytes as one
     * big-endian number as the cipher does.
     */
    private static byte[] addToCounter(byte[] iv, long blocks) {
        byte[] counter = iv.clone();
        long carry = blocks;
        for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
            long sum = (counter[i] & 0xFF) + (carry & 0xFF);
            counter[i] = (byte) sum;
            carry = (carry >>> 8) + (sum >>> 8);
        }
        return counter;
    }

    /**
     * Moves a complete work file to its name, replacing an older file, and books the difference.
     */
    private void moveIntoPlace(Path work, Path target, long size) throws IOException {
        long replaced = sizeIfPresent(target);
        Files.move(work, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        usedSpace.addAndGet(size - replaced);
    }

    private static long sizeIfPresent(Path file) throws IOException {
        try {
            return plaintextSize(Files.size(file));
        } catch (NoSuchFileException e) {
            return 0L;
        }
    }

    private static long plaintextSize(long fileSize) {
        return Math.max(0L, fileSize - IV_LENGTH);
    }

    private Path newWorkFile() {
        return workFolder.resolve(UUID.randomUUID().toString());
    }

    private void removeAbandonedWorkFiles() throws IOException {
        Instant abandonedBefore = Instant.now().minus(ABANDONED_WORK_FILE_AGE);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(workFolder)) {
            for (Path file : files) {
                if (Files.getLastModifiedTime(file).toInstant().isBefore(abandonedBefore)) {
                    log.info("Removing abandoned work file '{}' of disk storage", file.getFileName());
                    deleteQuietly(file);
                }
            }
        }
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Could not delete '{}'", file, e);
        }
    }

    /**
     * The folder the objects lie in, for the migration of the legacy layout.
     */
    Path folder() {
        return folder;
    }

    private static void deleteFolderQuietly(Path folder) {
        try {
            FileUtils.deleteDirectory(folder.toFile());
        } catch (IOException e) {
            log.warn("Could not delete '{}'", folder, e);
        }
    }
}
