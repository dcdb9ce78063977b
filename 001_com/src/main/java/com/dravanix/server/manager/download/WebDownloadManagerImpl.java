/*
 * Streams a delivery to a web client over HTTP. The service entry point creates a download ticket
 * for the requested delivery and marks it started, then sets the response headers and pulls the
 * ticket's segments from storage into the response, batch by batch. A single file is sent raw;
 * several are wrapped in an uncompressed ZIP whose entry names are stripped of paths and made
 * unique without regard to case. After each batch the segment hashes are committed and the ticket
 * resumed, and the start and the finish are each recorded in one transaction with an audit event.
 * The ticket is deleted at the end unless its state allows resuming.
 */
package com.dravanix.server.manager.download;

import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.secumails.domain.download.application.AuditDeliveryDownload;
import com.dravanix.secumails.domain.download.model.DownloadType;
import com.dravanix.server.manager.i18n.II18nManager;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.server.manager.transfer.IWebDownloadTransferManager;
import com.dravanix.server.model.projection.FileNodeMetaData;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.IDownloadService;
import com.dravanix.util.HeaderUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.Deflater;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Manager to control the download process of webkit using client.
 */
@Log4j2
@Component("webDownloadManager")
public class WebDownloadManagerImpl implements IWebDownloadManager {

    /**
     * If an invalid parameter is passed this constant should be used.
     */
    public static final String DELIVERY_UUID_NOT_AVAILABLE = "notAvailableDelivery";
    /**
     * Name of the request parameter that service reads the delivery UUID from.
     */
    private static final String DELIVERY_UUID = "deliveryUuid";
    private static final String DEFAULT_ZIP_ENCODING = StandardCharsets.UTF_8.name();
    private static final String PRAGMA_HEADER = "Pragma";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    private static final Charset DEFAULT_FILENAME_ENCODING = StandardCharsets.UTF_8;
    /**
     * Message code resolved for the logged-in user; the resolved text is the prefix of the
     * multi-file ZIP name.
     */
    private static final String DOWNLOAD_DETAILS_ZIP_NAME = "downloadDetails.zip.name";
    /**
     * Entry name used when a file name reduces to nothing usable in toSafeZipEntryName.
     */
    private static final String FALLBACK_ZIP_ENTRY_NAME = "unnamed";
    private IStorageManager storageManager;
    private II18nManager i18nManager;
    private IWebDownloadTransferManager webDownloadTransferManager;
    private IDownloadService downloadService;
    private IFileNodeRepository fileNodeRepository;
    private IUserRepository userRepository;
    private IDownloadManager downloadManager;
    private AuditDeliveryDownload auditDeliveryDownload;
    private TransactionTemplate transactionTemplate;


    /**
     * Zero-length deliverables produce no segments, so the segment loop never opens entries for
     * them. They are added here after all data, sharing takenEntryNames so their names cannot
     * clash with entries already written.
     */
    private void createZipEntriesForZeroByteDeliverables(ZipArchiveOutputStream zos, IDownloadTicket downloadTicket, Set<String> takenEntryNames) throws IOException {
        final Iterable<IFileNode> fileNodes = fileNodeRepository.findAllByDownloadTicketUuidAndEmpty(downloadTicket.getUuid());
        for (IFileNode fileNode : fileNodes) {
            final ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(toUniqueZipEntryName(fileNode.getName(), takenEntryNames));
            // No bytes follow, so the entry stays empty until the next putArchiveEntry or the
            // final closeArchiveEntry ends it.
            zipArchiveEntry.setSize(0);
            zos.putArchiveEntry(zipArchiveEntry);
        }
    }

    /**
     * It is not allowed to traverse backwards in the filesystem to create ZIP files.
     * To make sure this does also apply for filenames with different OS
     * the filename is trimmed and all path prefixes are removed.
     * The major difference between linux and window is the backward slash is not a valid
     * separator on linux but it is on windows.
     * <p>
     * Returns the fallback name when <code>null</code>, an empty name, "." or ".." was passed.
     *
     * @param fileName the file name for the ZIP entry
     * @return the filename without path prefix, or the fallback name
     */
    static String toSafeZipEntryName(String fileName) {
        // defaultString turns null into an empty string, and getName keeps only the part after the
        // last slash or backslash; for example, '../../x.txt' and 'dir\x.txt' both become 'x.txt'.
        String name = FilenameUtils.getName(StringUtils.defaultString(fileName));
        // A name ending in a separator, such as 'dir/', also reduces to empty here and gets the
        // fallback.
        if (StringUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            return FALLBACK_ZIP_ENTRY_NAME;
        } else {
            return name;
        }
    }

    /**
     * Generated names need to be replaced in order to avoid same names inside the ZIP file.
     *
     * @param fileName        the unedited file name
     * @param takenEntryNames the already taken entryName used inside the ZIP file
     * @return the fileName with an appended counter in parenthesis
     */
    static String toUniqueZipEntryName(String fileName, Set<String> takenEntryNames) {
        String entryName = toSafeZipEntryName(fileName);
        String extension = FilenameUtils.getExtension(entryName);
        String suffix = StringUtils.isEmpty(extension) ? "" : "." + extension;
        // Only the last extension is split off, so 'a.tar.gz' becomes 'a.tar(1).gz' on a clash.
        String entryNameWithoutExtension = FilenameUtils.removeExtension(entryName);

        int dupLevel = 1;
        // Set.add returns false for a name already present. Comparing in upper case with
        // Locale.ROOT makes 'Report.PDF' collide with 'report.pdf' whatever the server locale.
        // Example: with 'REPORT.PDF' and 'REPORT(1).PDF' taken, 'report.pdf' loops twice and
        // returns 'report(2).pdf'.
        while (!takenEntryNames.add(entryName.toUpperCase(Locale.ROOT))) {
            entryName = entryNameWithoutExtension + '(' + dupLevel++ + ')' + suffix;
        }
        return entryName;
    }

    /**
     * Several deliverables go into a ZIP wrapper around the response stream; a single one is
     * written to the response unchanged.
     */
    private OutputStream getOutputStream(OutputStream os, boolean zipDeliverables) {
        return zipDeliverables ? new ZipArchiveOutputStream(os) : os;
    }

    /**
     * Precondition: fileUuids must not be empty, since the first UUID is always looked up. Its
     * size must match the count writeToOutputStream receives, because both choose between raw file
     * and ZIP on the same threshold.
     */
    private void prepareResponseHeaders(List<String> fileUuids, HttpServletResponse httpResponse) {
        final int size = fileUuids.size();
        final String fileUuid = fileUuids.get(0);
        IFileNode fileNode = fileNodeRepository.findByUuid(fileUuid);
        String deliverableName;
        if (size == 1) {
            deliverableName = fileNode.getName();
            httpResponse.setHeader("Content-Type", "application/octet-stream");
            // The raw file length is known up front; the ZIP branch sets no Content-Length because
            // the archive size is never computed.
            httpResponse.setHeader("Content-Length", "" + fileNode.getContentLength());
        } else {
            // The ZIP is named after the display label of whoever created the first file, or the
            // literal 'SubmitBox' when no label is found.
            final String userUuid = fileNode.getCreatedBy();
            final String userDisplayLabel = userRepository.findDisplayLabelByUuid(userUuid)
                    .map(IUserRepository.UserDisplayLabel::displayLabel)
                    .orElse("SubmitBox");
            deliverableName = i18nManager.getMessageByMessageCodeForLoggedInUser(DOWNLOAD_DETAILS_ZIP_NAME) + userDisplayLabel + ".zip";
            // Spaces, slashes and backslashes become underscores, so the label cannot add path
            // separators to the suggested file name.
            deliverableName = deliverableName.replace(" ", "_").replace("/", "_").replace("\\", "_");
            httpResponse.setHeader("Content-Type", "application/zip");
        }

        httpResponse.setHeader(CACHE_CONTROL_HEADER, "no-store");
        httpResponse.setHeader(PRAGMA_HEADER, "no-cache");
        // URLEncoder encodes a space as '+', which the RFC 5987 filename* form does not read as a
        // space, so it is turned into %20. For example, 'my file.txt' yields
        // filename*=UTF-8''my%20file.txt.
        String encodedDeliverableName = "UTF-8''" + URLEncoder.encode(deliverableName, DEFAULT_FILENAME_ENCODING)
                .replace("+", "%20");
        final String contentDisposition = "attachment; filename*=" + encodedDeliverableName;
        httpResponse.setHeader("Content-Disposition", contentDisposition);
    }

    @Override
    public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
        String deliveryUuid = httpRequest.getParameter(DELIVERY_UUID);
        // A missing or empty parameter, or the DELIVERY_UUID_NOT_AVAILABLE placeholder, ends the
        // request after a log entry, with no ticket created and no body written.
        if (StringUtils.isEmpty(deliveryUuid) || DELIVERY_UUID_NOT_AVAILABLE.equals(deliveryUuid)) {
            log.warn(
                    "Parameter ['{}'] is not defined, empty or delivery is no longer available. Download for delivery [{}] skipped",
                    DELIVERY_UUID,
                    deliveryUuid
            );
            return;
        }

        IDownloadTicket downloadTicket;
        String downloadTicketUuid;
        try {
            log.debug("Downloading delivery ticket '{}'", deliveryUuid);
            // getSession(false) never creates a session, so the ticket may be created with a null
            // session.
            final HttpSession session = httpRequest.getSession(false);
            // The client's remote address is passed as the agent.
            downloadTicketUuid = downloadService
                    .createDownloadTicketForDelivery(deliveryUuid, httpRequest.getRemoteAddr(), session);
            downloadTicket = downloadManager.findDownloadTicket(downloadTicketUuid);

            final IDownloadTicket startTicket = downloadTicket;
            // Resuming the ticket and auditing the start commit or roll back together; a
            // TransferException here becomes a ServletException and nothing is streamed.
            inOneTransaction(() -> {
                webDownloadTransferManager.resumeTransferTicket(downloadTicketUuid);
                auditDeliveryDownload.downloadStarted(DownloadType.ZIP, startTicket);
            });

        } catch (Exception e) {
            log.warn("Download of delivery [{}] failed: {}", HeaderUtil.sanitizeForLog(deliveryUuid), e.getClass().getName(), e);
            throw new ServletException("Downloading delivery [" + deliveryUuid + "] failed.", e);
        }
        try {
            List<String> fileUuids = downloadTicket.getFileUuids();
            // Headers have to be set before any body bytes are written, since they cannot change
            // once the response is committed.
            prepareResponseHeaders(fileUuids, httpResponse);
            int size = fileUuids.size();
            OutputStream outputStream = httpResponse.getOutputStream();
            writeToOutputStream(downloadTicket, outputStream, size);

            final IDownloadTicket finishTicket = downloadTicket;
            // Reached only after every segment was written; committing the transfer and auditing
            // the finish share one transaction.
            inOneTransaction(() -> {
                webDownloadTransferManager.commitTransfer(downloadTicketUuid);
                auditDeliveryDownload.downloadFinished(DownloadType.ZIP, finishTicket);
            });

            // Reloaded so the delete check in finally sees the state after the commit, not the
            // copy loaded before streaming.
            downloadTicket = downloadManager.findDownloadTicket(downloadTicketUuid);
        } catch (Exception e) {
            log.warn("Download of download ticket [{}] failed: {}", downloadTicketUuid, e.getClass().getName(), e);
            throw new ServletException("Downloading download ticket [" + downloadTicketUuid + "] failed.", e);
        } finally {
            // Runs on both success and failure of streaming; after a failure, the ticket loaded
            // before streaming is the one checked.
            deleteDownloadTicket(downloadTicket);
            httpResponse.flushBuffer();
        }
    }

    /**
     * Runs the given step in a single transaction via {@code TransactionTemplate}.
     * A {@link TransferException} marks the transaction for rollback and is rethrown afterwards.
     */
    private void inOneTransaction(final TransferStep step) throws TransferException {
        // TransactionTemplate callbacks cannot throw checked exceptions, so the TransferException
        // is carried out as an Optional after the transaction is marked rollback-only, then
        // rethrown once execute has returned. Unchecked exceptions from the step leave execute
        // directly and roll the transaction back.
        Optional<TransferException> failure = transactionTemplate.execute(status -> {
            try {
                step.run();
                return Optional.<TransferException>empty();
            } catch (TransferException e) {
                status.setRollbackOnly();
                return Optional.<TransferException>of(e);
            }
        });
        if (failure.isPresent()) {
            throw failure.get();
        }
    }

    /**
     * Like Runnable but allowed to throw TransferException, so the lambdas passed to
     * inOneTransaction can call the transfer manager directly.
     */
    @FunctionalInterface
    private interface TransferStep {
        void run() throws TransferException;
    }

    /**
     * Accepts null, for example when findDownloadTicket found nothing, and deletes only tickets
     * below the state threshold checked here.
     */
    private void deleteDownloadTicket(IDownloadTicket downloadTicket) {
        // tickets in a state below 30 cannot be resumed
        if (downloadTicket != null && downloadTicket.getState() < 30) {
            log.debug("Deleting ticket [{}], because it is not resumeable", downloadTicket.getUuid());
            downloadManager.deleteDownloadTicket(downloadTicket);
        }
    }

    /**
     * All collaborators arrive by setter injection; the service method needs every setter to have
     * been called first.
     */
    @Autowired
    public void setDownloadManager(final IDownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setAuditDeliveryDownload(final AuditDeliveryDownload auditDeliveryDownload) {
        this.auditDeliveryDownload = auditDeliveryDownload;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setDownloadService(@Qualifier("downloadService") final IDownloadService downloadService) {
        this.downloadService = downloadService;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setFileNodeRepository(final IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setI18nManager(@Qualifier("i18nManager") final II18nManager i18nManager) {
        this.i18nManager = i18nManager;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setStorageManager(@Qualifier("storageManager") IStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setTransactionTemplate(final TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setUserRepository(final IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @SuppressWarnings("unused")
    @Autowired
    public void setWebDownloadTransferManager(
            @Qualifier("webDownloadTransferManager") final IWebDownloadTransferManager webDownloadTransferManager
    ) {
        this.webDownloadTransferManager = webDownloadTransferManager;
    }

    private void writeToOutputStream(
            IDownloadTicket downloadTicket,
            OutputStream out,
            int deliverablesCount
    ) throws IOException, TransferException {
        final boolean zipDeliverables = deliverablesCount > 1;
        // try-with-resources closes the ZIP wrapper, and with it the response stream, after the
        // archive is finished; in raw mode it closes the response stream directly.
        try (OutputStream outputStream = getOutputStream(out, zipDeliverables)) {
            handleZipParameters(outputStream);
            // Maps segment UUID to transfer hash for the current batch only; it is cleared after
            // each commit.
            final Map<String, String> segmentHashes = new HashMap<>(1);
            final Set<String> takenEntryNames = new HashSet<>();
            List<ISegment> transferSegments = webDownloadTransferManager.getTransferSegments(downloadTicket.getUuid());
            FileNodeMetaData fileMetaData = null;
            // Each pass handles one batch from getTransferSegments; isNotEmpty treats null as
            // empty too, which ends the loop.
            while (CollectionUtils.isNotEmpty(transferSegments)) {
                for (ISegment segment : transferSegments) {
                    if (outputStream instanceof ZipArchiveOutputStream zaos) {
                        // fileMetaData survives across batches, so a new entry opens only when the
                        // deliverable UUID changes. Segments of one deliverable must therefore
                        // arrive one after another; otherwise that deliverable appears twice, the
                        // second time under a numbered name.
                        if (fileMetaData == null || !fileMetaData.getUuid().equals(segment.getDeliverableUuid())) {
                            final String deliverableUuid = segment.getDeliverableUuid();
                            fileMetaData = fileNodeRepository.findFileNodeMetaDataByUuid(deliverableUuid);
                            createZipEntry(zaos, fileMetaData, takenEntryNames);
                        }
                    }
                    log.info("Preparing download of segment slot [{}] of segment [{}] (part of deliverable [{}])",
                            segment.getStorageSlotUuid(),
                            segment.getUuid(),
                            segment.getDeliverableUuid()
                    );

                    // In ZIP mode the bytes go into the entry opened last; in raw mode they go
                    // straight to the response.
                    storageManager.read(segment.getStorageSlotUuid(), outputStream);
                    segmentHashes.put(segment.getUuid(), segment.getTransferHash());
                }
                // A batch's hashes are committed only after all its segments were written; the
                // ticket is then resumed before the next batch is fetched.
                webDownloadTransferManager.commitSegmentDownload(downloadTicket.getUuid(), segmentHashes);
                segmentHashes.clear();
                // resume the DownloadTicket for next download.
                webDownloadTransferManager.resumeTransferTicket(downloadTicket.getUuid());
                transferSegments = webDownloadTransferManager.getTransferSegments(downloadTicket.getUuid());
            }

            // Runs after the last batch and does nothing for raw output.
            handleFinishZip(downloadTicket, outputStream, takenEntryNames);
        }

    }

    private void createZipEntry(ZipArchiveOutputStream zos, FileNodeMetaData fileMetaData, Set<String> takenEntryNames) throws IOException {
        final ZipArchiveEntry zipEntry = new ZipArchiveEntry(toUniqueZipEntryName(fileMetaData.getName(), takenEntryNames));
        // The declared size comes from stored metadata, not from the bytes actually read.
        zipEntry.setSize(fileMetaData.getContentLength());
        setLastModified(fileMetaData.getLastModified(), zipEntry);
        zos.putArchiveEntry(zipEntry);
    }

    private void setLastModified(final long lastModified, final ZipArchiveEntry zipEntry) {
        // Zero and negative timestamps are skipped, leaving the entry's time as ZipArchiveEntry
        // set it.
        if (lastModified > 0L) {
            log.debug("Setting last modified of zip entry to {}", lastModified);
            zipEntry.setTime(lastModified);
        }
    }

    private void handleFinishZip(
            final IDownloadTicket downloadTicket,
            final OutputStream os,
            final Set<String> takenEntryNames
    ) throws IOException {
        if (os instanceof ZipArchiveOutputStream zos) {
            log.debug("All segments are written to the output stream. closing last zip entry");
            // Has to run after the data entries: each putArchiveEntry ends the entry open before
            // it, and closeArchiveEntry then ends the last one opened.
            createZipEntriesForZeroByteDeliverables(zos, downloadTicket, takenEntryNames);
            zos.closeArchiveEntry();
            // finish writes the ZIP central directory but leaves the underlying stream open;
            // writeToOutputStream closes it.
            zos.finish();
        }
    }

    private void handleZipParameters(final OutputStream os) {
        if (os instanceof ZipArchiveOutputStream zos) {
            log.debug("Wrapping origin output stream into a zip stream");
            // UTF-8 keeps non-ASCII file names readable in the archive.
            zos.setEncoding(DEFAULT_ZIP_ENCODING);
            // Entries are written at compression level zero, so the archive size stays close to
            // the sum of the file sizes.
            zos.setLevel(Deflater.NO_COMPRESSION);
            log.debug("Creating ZIP archive with encoding '{}' and compression {}.", DEFAULT_ZIP_ENCODING, Deflater.NO_COMPRESSION);
        }
    }

}
