/*
 * REST upload of files into a share. A registered file joins the share's upload ticket, which is
 * authorized again (quota) for it. A sent segment waits in the upload home until it is committed:
 * only a segment whose length and MD5 hash match what the client names is written to storage,
 * stored and bound to its file. The last segment completes the file.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.transfer.SegmentCommitException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.manager.upload.IUploadManager;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.Segment;
import com.dravanix.server.persistence.misc.ISegmentRepository;
import com.dravanix.server.persistence.node.IFileNodeRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sent segments wait in two places until commit: as a file under restUploadHome, inherited from
 * AbstractRestUploadManager, and as an entry in the in-memory sentSegments map of this instance. A
 * segment must therefore be received by uploadSegmentToFile before commitUploadedSegment can
 * accept the same file and index.
 */
@Log4j2
@Component("restUploadTransferManager")
@RequiredArgsConstructor
public class RestUploadTransferManager extends AbstractRestUploadManager implements IRestUploadTransferManager {

    /**
     * A ticket at or above this state takes no more files, so createFileInFolder starts a new
     * ticket for the folder instead.
     */
    private static final int STATE_COMMITTED = 30;

    private final IShareManager shareManager;
    private final IUploadManager uploadManager;
    private final IUploadTransferManager uploadTransferManager;
    private final IUploadCommitManager uploadCommitManager;
    private final IStorageManager storageManager;
    private final IFileNodeRepository fileNodeRepository;
    private final ISegmentRepository segmentRepository;

    /**
     * Plain content length and MD5 hash of each sent segment, by file uuid and segment index.
     */
    private final Map<String, SentSegment> sentSegments = new ConcurrentHashMap<>();

    /**
     * contentLength is the plain length the client states and is not checked here; transferLength
     * is the number of bytes actually written; hash is the lowercase hex MD5 of those bytes, as
     * HexFormat.of() formats it.
     */
    private record SentSegment(long contentLength, long transferLength, String hash) {
    }

    @Override
    @Transactional(rollbackFor = {RegistrationException.class, TransferException.class})
    public IFileNode createFileInFolder(String name, String folderUuid, long contentLength, long lastModified)
            throws RegistrationException, TransferException {
        IUploadTicket ticket = uploadManager.findUploadTicketByShareUuid(folderUuid);
        // A new ticket is created only when the folder has no ticket or its ticket is already
        // committed, using the security level of the share that holds the folder.
        if (ticket == null || ticket.getState() >= STATE_COMMITTED) {
            ticket = uploadManager.createUploadTicket(folderUuid, shareManager.findShareByFolder(folderUuid).getSecurityLevel(), "");
        }
        IFileNode file = (IFileNode) shareManager.insertNode(new FileNode(name, contentLength, lastModified), folderUuid);
        // The file uuid joins the ticket before resumeTransferTicket, so the authorization that
        // follows sees the new file among the ticket's files.
        ticket.getFileUuids().add(file.getUuid());
        uploadTransferManager.resumeTransferTicket(ticket.getUuid());
        log.info("Registered file [{}] ({} bytes) in folder [{}] with upload ticket [{}]", file.getUuid(), contentLength, folderUuid, ticket.getUuid());
        return file;
    }

    @Override
    public void uploadSegmentToFile(InputStream inputStream, long transferLength, long segmentContentLength, String fileUuid,
            int segmentNumber) throws IOException, TransferException {
        // Only checks that the file exists, so an unknown uuid fails before anything is written to
        // disk.
        findFile(fileUuid);
        // The uuid is parsed, so a value that is not a UUID throws IllegalArgumentException before
        // a path is built; for segment 3 the path is restUploadHome/uuid/3.segment.
        Path segmentFile = segmentFile(fileUuid, segmentNumber);
        Files.createDirectories(segmentFile.getParent());
        MessageDigest md5 = md5();
        long written;
        // DigestOutputStream feeds every written byte into md5, so the hash covers exactly what
        // was stored. Sending the same index again truncates the earlier file and replaces its map
        // entry.
        try (OutputStream out = new DigestOutputStream(Files.newOutputStream(segmentFile), md5)) {
            written = inputStream.transferTo(out);
        }
        // When the stream ends early, say 900 bytes of a stated 1000, the file is deleted and no
        // entry is stored, so a later commit reports the segment as not sent.
        if (written != transferLength) {
            Files.deleteIfExists(segmentFile);
            throw new TransferException("Segment [" + segmentNumber + "] of file [" + fileUuid + "] has " + written + " bytes, not " + transferLength);
        }
        // The key has the form "fileUuid/segmentNumber", matching what commitUploadedSegment
        // removes.
        sentSegments.put(segmentKey(fileUuid, segmentNumber), new SentSegment(segmentContentLength, written, HexFormat.of().formatHex(md5.digest())));
        log.debug("Received segment [{}] of file [{}] ({} bytes)", segmentNumber, fileUuid, written);
    }

    @Override
    @Transactional(rollbackFor = TransferException.class)
    public void commitUploadedSegment(String fileUuid, int segmentNumber, String transferHash, long transferLength) throws TransferException {
        IFileNode file = findFile(fileUuid);
        Path segmentFile = segmentFile(fileUuid, segmentNumber);
        // The entry is removed before any check, so a failed commit consumes it, and together with
        // the finally block below the segment must be sent again.
        SentSegment sent = sentSegments.remove(segmentKey(fileUuid, segmentNumber));
        if (sent == null || !Files.exists(segmentFile)) {
            throw new TransferException("Segment [" + segmentNumber + "] of file [" + fileUuid + "] was not sent");
        }
        try {
            // The hash is compared case-insensitively because the stored hash is lowercase hex
            // while the client may send uppercase.
            if (sent.transferLength() != transferLength || !sent.hash().equalsIgnoreCase(transferHash)) {
                throw new SegmentCommitException("Segment [" + segmentNumber + "] of file [" + fileUuid + "] does not match its hash or length",
                        fileUuid, segmentNumber, null);
            }
            // Checked before writing to storage, so committing an already committed segment
            // allocates no storage slot.
            if (segmentRepository.existsByDeliverableUuidAndSegmentIndex(fileUuid, segmentNumber)) {
                throw new TransferException("Segment [" + segmentNumber + "] of file [" + fileUuid + "] is already committed");
            }
            Segment segment = new Segment(fileUuid, segmentNumber, sent.contentLength(), transferLength);
            segment.setStorageSlotUuid(writeToStorage(segmentFile, transferLength));
            segment.setTransferHash(sent.hash());
            // The segment is saved first, and the saved instance is what commitSegmentTransfer
            // receives.
            uploadCommitManager.commitSegmentTransfer(file, segmentRepository.save(segment));
        } finally {
            deleteQuietly(segmentFile);
        }
        // Checked after commitSegmentTransfer; when the file's committed byte count equals its
        // content length, this segment was the last one and the whole file is committed.
        if (file.getBytesCommitted() == file.getContentLength()) {
            uploadManager.commitFileUpload(file);
        }
    }

    @Override
    @Transactional(rollbackFor = TransferException.class)
    public void commitFileUpload(String fileUuid) throws TransferException {
        // Commits the file without comparing its committed bytes with its content length here.
        uploadManager.commitFileUpload(findFile(fileUuid));
    }

    /**
     * Any exception from reading the staged file, allocating the slot or writing to it becomes a
     * TransferException, which rolls back the surrounding transaction.
     */
    private String writeToStorage(Path segmentFile, long length) throws TransferException {
        try (InputStream in = Files.newInputStream(segmentFile)) {
            UUID slot = storageManager.allocate(length);
            storageManager.write(slot.toString(), length, in);
            return slot.toString();
        } catch (Exception e) {
            throw new TransferException("Could not store segment " + segmentFile.getFileName(), e);
        }
    }

    private IFileNode findFile(String fileUuid) throws TransferException {
        IFileNode file = fileNodeRepository.findByUuid(fileUuid);
        if (file == null) {
            throw new TransferException("File [" + fileUuid + "] does not exist");
        }
        return file;
    }

    private Path segmentFile(String fileUuid, int segmentNumber) {
        return restUploadHome.resolve(UUID.fromString(fileUuid).toString()).resolve(segmentNumber + ".segment");
    }

    private static String segmentKey(String fileUuid, int segmentNumber) {
        return fileUuid + "/" + segmentNumber;
    }

    /**
     * MD5 is a digest every Java platform must provide, so the IllegalStateException is not
     * expected in practice.
     */
    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A failed deletion is only logged, so a leftover staged file does not change the outcome of a
     * commit.
     */
    private static void deleteQuietly(Path segmentFile) {
        try {
            Files.deleteIfExists(segmentFile);
        } catch (IOException e) {
            log.warn("Could not delete sent segment {}", segmentFile, e);
        }
    }
}
