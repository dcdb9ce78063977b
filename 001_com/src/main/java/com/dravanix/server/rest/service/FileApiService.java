/*
 * Serves the REST endpoints under /api/2/file for segmented uploads, segment downloads, lookup and
 * deletion of file nodes. An upload goes segment by segment: each segment is posted to
 * uploadSegmentToFile and committed with its hash and length through commitUploadedSegment, and
 * then the whole file is committed. All three upload handlers share one authorization expression.
 * It admits submitters or senders who have node access, or a caller whose submitting session owns
 * the SecuForm the file belongs to. Downloads stream one segment per request straight into the
 * servlet response. Every handler delegates the work to injected managers and only maps results to
 * REST wrappers. A file of a delivery is first created in its share (POST /delivery/{shareUuid},
 * handed to RestUploadTransferService).
 */
package com.dravanix.server.rest.service;

import com.dravanix.dto.rest.FileREST;
import com.dravanix.dto.rest.wrapper.FileRESTWrapper;
import com.dravanix.dto.rest.wrapper.SegmentRESTWrapper;
import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.transfer.ReviewNotYetFinishedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.rest.DRAVANIXSegment;
import com.dravanix.model.rest.wrapper.DRAVANIXFileWrapper;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.server.manager.share.DeleteShare;
import com.dravanix.server.manager.share.IShareManager;
import com.dravanix.server.manager.transfer.IRestUploadTransferManager;
import com.dravanix.server.manager.transfer.RestDownloadTransferManager;
import com.dravanix.server.manager.transfer.RestUploadTransferService;
import com.dravanix.server.rest.ApiService;
import com.dravanix.util.Assert;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/api/2/file")
public class FileApiService extends ApiService {

    private RestDownloadTransferManager transferManager;

    @Autowired
    private IRestUploadTransferManager restUploadManager;

    @Autowired
    private IShareManager shareManager;

    @Autowired
    private DeleteShare deleteShare;

    @Autowired
    private RestUploadTransferService restUploadTransferService;

    /**
     * Creates the file {"file": {"name", "contentLength", "lastModified"}} in the delivery share;
     * the service checks that the logged-in user owns the share.
     */
    @ResponseBody
    @PostMapping("/delivery/{deliveryShareUuid}")
    public FileNodePublicDTO createFileForDelivery(@PathVariable String deliveryShareUuid, @RequestBody FileRESTWrapper fileWrapper)
        throws RegistrationException, TransferException {
        FileREST file = fileWrapper.getFile();
        return restUploadTransferService.createFileForDelivery(file.getName(), deliveryShareUuid, file.getContentLength(), file.getLastModified());
    }

    /**
     * The second branch of the expression requires no role, only that the file belongs to a
     * SecuForm or submit-box SecuForm of the current submitting session.
     */
    @ResponseBody
    @PreAuthorize("(hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') "
        + "AND @authz.checkParam(#fileUuid, 'accessNodePermissionChecker')) "
        + "OR (@authz.checkParam(#fileUuid, 'isFileForSecuFormFromSubmittingSessionPermissionChecker') "
        + "OR @authz.checkParam(#fileUuid, 'isFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
    @RequestMapping(value = "/{fileUuid}/upload/commit", method = {RequestMethod.POST, RequestMethod.PUT})
    public void commitFileUpload(@PathVariable String fileUuid) throws TransferException {
        this.restUploadManager.commitFileUpload(fileUuid);
    }

    @ResponseBody
    @PreAuthorize("(hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') "
        + "AND @authz.checkParam(#fileUuid, 'accessNodePermissionChecker')) "
        + "OR (@authz.checkParam(#fileUuid, 'isFileForSecuFormFromSubmittingSessionPermissionChecker') "
        + "OR @authz.checkParam(#fileUuid, 'isFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
    @RequestMapping(value = "/{fileUuid}/upload/{segmentIndex}/commit", method = {RequestMethod.POST, RequestMethod.PUT})
    public void commitUploadedSegment(@PathVariable String fileUuid,
        @PathVariable int segmentIndex, @RequestBody SegmentRESTWrapper segmentWrapper) throws TransferException {
        // The index comes from the path, while the hash and length come from the body and are
        // passed through unchanged. A body without a segment is rejected before the manager is
        // called.
        DRAVANIXSegment segment = segmentWrapper.getSegment();

        Assert.notNull(segment, "segment must be defined.");

        this.restUploadManager
            .commitUploadedSegment(fileUuid, segmentIndex, segment.getTransferHash(), segment.getTransferLength());
    }

    @PreAuthorize("hasAuthority('ROLE_RECEIVER') " + "AND @authz.checkParam(#fileUuid, 'accessNodePermissionChecker') "
        + "AND @authz.checkParam(#fileUuid, 'accessFileNodeSegmentsPermissionChecker')")
    @GetMapping(value = "/{uuid}/download/{segment}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void downloadFileSegment(@PathVariable("uuid") String fileUuid, @PathVariable int segment,
        HttpServletRequest request, HttpServletResponse response)
        throws IOException, TransferException, ReviewNotYetFinishedException {
        transferManager.sendSegment(fileUuid, segment, request, response);
    }

    @PreAuthorize("@authz.checkParam(#uuid, 'accessNodePermissionChecker')")
    @ResponseBody
    @GetMapping(value = "/{uuid}")
    public DRAVANIXFileWrapper findFileByUuid(@PathVariable String uuid) {
        // Guarded only by the node access checker, with no role required.
        final IFileNode node = this.shareManager.findFileNodeByUuid(uuid);
        final FileREST rest = this.getAssembler().map(node, FileREST.class);
        final FileRESTWrapper wrapper = new FileRESTWrapper();
        wrapper.setFile(rest);
        return wrapper;
    }

    /**
     * This setter is how transferManager gets its value.
     */
    @Autowired
    @PreAuthorize("denyAll")
    protected void setTransferManager(RestDownloadTransferManager transferManager) {
        this.transferManager = transferManager;
    }

    @ResponseBody
    @RequestMapping(value = "/{fileUuid}/upload/{segmentNumber}", method = {RequestMethod.POST, RequestMethod.PUT})
    @PreAuthorize("(hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') "
        + "AND @authz.checkParam(#fileUuid, 'accessNodePermissionChecker')) "
        + "OR (@authz.checkParam(#fileUuid, 'isFileForSecuFormFromSubmittingSessionPermissionChecker') "
        + "OR @authz.checkParam(#fileUuid, 'isFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
    public void uploadSegmentToFile(@PathVariable String fileUuid, @PathVariable int segmentNumber,
        @RequestParam("files") MultipartFile fileSegment,
        @RequestParam(value = "contentLength", required = false) Long segmentContentLength)
        throws IOException, TransferException {
        // The try-with-resources closes the segment stream once the manager returns or throws.
        try (InputStream inputStream = fileSegment.getInputStream()) {
            // The size is the byte count of the received part. When contentLength is absent, a
            // 1048576-byte segment passes 1048576 as both size and content length.
            long size = fileSegment.getSize();
            if (segmentContentLength == null) {
                segmentContentLength = size; // fallback
            }
            this.restUploadManager.uploadSegmentToFile(inputStream, size, segmentContentLength, fileUuid, segmentNumber);
        }
    }

    @ResponseBody
    @DeleteMapping(value = "/{fileUuid}")
    @PreAuthorize(
        "hasAuthority('ROLE_UI_USER') AND @authz.checkParam(#fileUuid, 'deleteNodePermissionChecker')")
    @Transactional
    public void deleteFile(@PathVariable String fileUuid) {
        // @Transactional keeps the lookup and the deletion in one transaction. Access needs
        // ROLE_UI_USER and the delete checker.
        IFileNode node = this.shareManager.findFileNodeByUuid(fileUuid);
        this.deleteShare.deleteFileNode(node);
    }
}
