/*
 * A storage back end that keeps its objects in memory, for tests and short-lived setups where
 * nothing has to survive a restart. It behaves like the disk storage: writes go to a temporary
 * name that commit renames, a missing object reads as a null stream, and multipart uploads keep
 * their parts apart until they are completed. Used space is the total size of the stored objects.
 */
package com.dravanix.storage;

import com.dravanix.server.manager.quota.Quota;
import com.dravanix.storage.exception.StorageWriteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

public class MemoryStorage implements IStorage {

    /**
     * getTemporaryBinaryName appends this to a binary's name, so "abc.bin" is written as
     * "abc.bin.tmp" until it is renamed. That name does not end with BINARY_SUFFIX, so
     * findAllStorageSlotUuids never lists it.
     */
    private static final String TEMPORARY_SUFFIX = ".tmp";
    private static final String BINARY_SUFFIX = ".bin";

    /**
     * putFile, copyFile and completeMultipartUpload stamp lastModified with the current time, and
     * moveFile keeps the record as it was. This is what findAllStorageSlotUuids filters on.
     */
    private record StoredObject(byte[] content, Instant lastModified) {
    }

    /**
     * The key is checked again on every later call for this upload id. Because the parts are
     * sorted by number, listUploadParts returns them in ascending order.
     */
    private record MultipartUpload(String key, NavigableMap<Integer, byte[]> parts) {
    }

    /**
     * Objects are keyed by their full name, such as "<uuid>.bin" or its temporary name.
     */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /**
     * Uploads are keyed by upload id, not by object key, so several uploads can target the same
     * key at once.
     */
    private final Map<String, MultipartUpload> multipartUploads = new ConcurrentHashMap<>();

    @Getter
    @Setter
    private volatile boolean locked;

    private volatile Quota globalQuota;

    @Override
    public boolean isUsedSpaceInitialized() {
        // nothing exists before the instance, so the total is complete from the start
        return true;
    }

    @Override
    public boolean checkFileExists(String slotUuid) {
        return objects.containsKey(slotUuid);
    }

    @Override
    public void copyFile(String sourceUuid, String targetUuid) throws StorageWriteException {
        StoredObject source = objects.get(sourceUuid);
        if (source == null) {
            throw new StorageWriteException("Cannot copy '" + sourceUuid + "': no such object");
        }
        // The copy gets a new timestamp, so it counts as recently touched even when its source is
        // old.
        objects.put(targetUuid, new StoredObject(source.content(), Instant.now()));
    }

    @Override
    public void moveFile(String sourceUuid, String targetUuid) throws StorageWriteException {
        // The record is removed and then put back under the new name, so its timestamp survives
        // the move.
        StoredObject source = objects.remove(sourceUuid);
        if (source == null) {
            throw new StorageWriteException("Cannot move '" + sourceUuid + "': no such object");
        }
        objects.put(targetUuid, source);
    }

    @Override
    public long getFileSize(String slotUuid) {
        StoredObject object = objects.get(slotUuid);
        // A missing object reports 0, the same as an empty one.
        return object == null ? 0L : object.content().length;
    }

    @Override
    public void deleteFileByName(String slotUuid) {
        objects.remove(slotUuid);
    }

    /**
     * @return the content, or null when there is no such object
     */
    @Override
    public InputStream getFile(String fileName, String storageSlotUuid) {
        StoredObject object = objects.get(fileName);
        return object == null ? null : new ByteArrayInputStream(object.content());
    }

    /**
     * A range reaching past the end yields the bytes up to the end; null when there is no such
     * object.
     */
    @Override
    public InputStream getFile(String fileName, String storageSlotUuid, long offsetInByte, long lengthInByte) {
        if (offsetInByte < 0 || lengthInByte < 0) {
            throw new IllegalArgumentException("Invalid range: offset " + offsetInByte + ", length " + lengthInByte);
        }
        StoredObject object = objects.get(fileName);
        if (object == null) {
            return null;
        }
        byte[] content = object.content();
        // The offset is clamped first and the length second. With 10 bytes, offset 8 and length 5
        // give from 8 and length min(5, 2) = 2. Offset 15 gives from 10 and length 0, which is an
        // empty stream. Both int casts are bounded by the array length.
        int from = (int) Math.min(offsetInByte, content.length);
        int length = (int) Math.min(lengthInByte, content.length - from);
        return new ByteArrayInputStream(content, from, length);
    }

    /**
     * @throws IOException if the stream fails or does not deliver exactly contentLength bytes
     */
    @Override
    public void putFile(String slotUuid, InputStream inputStream, long contentLength) throws IOException {
        byte[] content;
        // The caller's stream is closed here, even when reading fails.
        try (InputStream in = inputStream) {
            content = in.readAllBytes();
        }
        // When the length is wrong nothing is stored, and any object already under that name stays
        // unchanged.
        if (content.length != contentLength) {
            throw new IOException("Expected " + contentLength + " bytes for '" + slotUuid + "', but the stream delivered " + content.length);
        }
        objects.put(slotUuid, new StoredObject(content, Instant.now()));
    }

    @Override
    public String beginMultipartUpload(String key) {
        String uploadId = UUID.randomUUID().toString();
        multipartUploads.put(uploadId, new MultipartUpload(key, new ConcurrentSkipListMap<>()));
        return uploadId;
    }

    /**
     * A part uploaded again under the same number replaces the earlier one.
     *
     * @return the hex MD5 of the part
     */
    @Override
    public String uploadPart(String key, String uploadId, int partNumber, InputStream data, long length) {
        MultipartUpload upload = getUpload(key, uploadId);
        byte[] content;
        try (InputStream in = data) {
            content = in.readAllBytes();
        } catch (IOException e) {
            // The method declares no checked exception, so a read failure is wrapped instead.
            throw new UncheckedIOException("Failed to read part " + partNumber + " of " + key, e);
        }
        if (content.length != length) {
            throw new IllegalArgumentException("Expected " + length + " bytes for part " + partNumber + " of " + key + ", got " + content.length);
        }
        upload.parts().put(partNumber, content);
        // completeMultipartUpload compares this value with the part's eTag, so the caller must
        // pass it back unchanged.
        return md5Hex(content);
    }

    /**
     * @throws IllegalArgumentException if a part is missing, its tag differs or the parts are not
     *                                  in ascending order
     */
    @Override
    public void completeMultipartUpload(String key, String uploadId, List<UploadPart> ordered) {
        MultipartUpload upload = getUpload(key, uploadId);
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("A multipart upload needs at least one part: " + key);
        }
        ByteArrayOutputStream assembled = new ByteArrayOutputStream();
        // Since previous starts at 0, part numbers must be at least 1 and strictly increasing.
        // Gaps are allowed: parts 1 and 3 assemble without 2. An uploaded part that is left out of
        // the list is dropped.
        int previous = 0;
        for (UploadPart part : ordered) {
            if (part.partNumber() <= previous) {
                throw new IllegalArgumentException("Parts of " + key + " are not in ascending order");
            }
            previous = part.partNumber();
            byte[] content = upload.parts().get(part.partNumber());
            if (content == null || !md5Hex(content).equals(part.eTag())) {
                // Any failure throws before the upload is removed, so the caller can correct the
                // list and call again.
                throw new IllegalArgumentException("Part " + part.partNumber() + " of " + key + " was not uploaded with tag " + part.eTag());
            }
            assembled.writeBytes(content);
        }
        // This replaces any object already stored under the key.
        objects.put(key, new StoredObject(assembled.toByteArray(), Instant.now()));
        multipartUploads.remove(uploadId);
    }

    @Override
    public void abortMultipartUpload(String key, String uploadId) {
        // An unknown id is ignored, and the key is not checked here.
        multipartUploads.remove(uploadId);
    }

    @Override
    public List<UploadPart> listUploadParts(String key, String uploadId) {
        return getUpload(key, uploadId).parts().entrySet().stream()
                .map(entry -> new UploadPart(entry.getKey(), md5Hex(entry.getValue())))
                .toList();
    }

    @Override
    public String[] getFileNames(String fileNamePattern) {
        // Only "*" acts as a wildcard, and everything else is matched literally. "*.dat" becomes
        // "\Q\E.*\Q.dat\E", which matches every name ending in ".dat", and only those.
        Pattern pattern = Pattern.compile(("\\Q" + fileNamePattern + "\\E").replace("*", "\\E.*\\Q"));
        return objects.keySet().stream()
                .filter(name -> pattern.matcher(name).matches())
                .toArray(String[]::new);
    }

    @Override
    public Set<String> findAllStorageSlotUuids(Instant lastModifiedBefore) {
        // The set drops duplicate slot uuids. Its order follows the map's iteration order, which
        // is unspecified for a ConcurrentHashMap.
        Set<String> slotUuids = new LinkedHashSet<>();
        objects.forEach((name, object) -> {
            // The comparison is strict, so an object modified exactly at the cutoff is not listed.
            // "abc.bin" yields the slot uuid "abc".
            if (name.endsWith(BINARY_SUFFIX) && object.lastModified().isBefore(lastModifiedBefore)) {
                slotUuids.add(name.substring(0, name.length() - BINARY_SUFFIX.length()));
            }
        });
        return slotUuids;
    }

    @Override
    public long getUsedSpace() {
        // Temporary objects count toward used space. Multipart parts do not count until
        // completeMultipartUpload stores the assembled object.
        return objects.values().stream().mapToLong(object -> object.content().length).sum();
    }

    @Override
    public String getTemporaryBinaryName(String binaryName) {
        return binaryName + TEMPORARY_SUFFIX;
    }

    @Override
    public void setGlobalQuota(Quota globalQuota) {
        this.globalQuota = globalQuota;
    }

    @Override
    public Quota getGlobalQuota() {
        return globalQuota;
    }

    private MultipartUpload getUpload(String key, String uploadId) {
        MultipartUpload upload = multipartUploads.get(uploadId);
        // An upload id used with a different key is refused the same way as an unknown id.
        if (upload == null || !upload.key().equals(key)) {
            throw new IllegalArgumentException("No multipart upload " + uploadId + " for " + key);
        }
        return upload;
    }

    private static String md5Hex(byte[] content) {
        try {
            // HexFormat.of() writes lowercase hex. The comparison in completeMultipartUpload uses
            // equals, so a tag in uppercase would not match.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
