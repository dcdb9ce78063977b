/*
 * Serves the REST upload path for delivery files: it creates a file node in a delivery share,
 * stores the file's segments and commits them. Each step first checks the logged-in user's
 * permission on the share or file. Creation hands back a file already in the share with the same
 * name and length in state 3. Otherwise it deletes other files of that name not in state 3 before
 * asking the upload manager for a new node. Segment uploads and commits for a file already in
 * state 3 return without calling the upload manager, so a resend after completion changes nothing.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.RegistrationException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.infrastructure.FileNodePublicDTO;
import com.dravanix.secumails.domain.delivery.infrastructure.ReceiveFileFromExtern;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.share.FindChildren;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.security.method.checker.AccessNodePermissionChecker;
import com.dravanix.server.security.method.checker.IsShareForSecuFormFromSubmittingSessionPermissionChecker;
import com.dravanix.server.security.method.checker.IsShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker;
import com.dravanix.server.security.method.checker.OwnerAccessExistingSharePermissionChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class RestUploadTransferService extends AbstractRestService implements ReceiveFileFromExtern {




    /**
     * The upload manager bean named restUploadTransferManager; it does the actual file creation
     * and segment storage and commits.
     */
    private IRestUploadTransferManager uploadManager;
    /**
     * Lists a share's children, which are used both to reuse a finished file and to drop
     * unfinished ones.
     */
    private FindChildren findChildren;

    private IFileNodeRepository fileNodeRepository;


    private OwnerAccessExistingSharePermissionChecker ownerAccessExistingSharePermissionChecker;

    private AccessNodePermissionChecker accessNodePermissionChecker;
    private IsShareForSecuFormFromSubmittingSessionPermissionChecker isShareForSecuFormFromSubmittingSessionPermissionChecker;
    private IsShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker;
    private FindLoggedInUser findLoggedInUser;


    /**
     * The permission check runs before the completeness check, so a caller without access gets a
     * TransferException even for a finished file. The logged-in user is looked up again for the
     * warning.
     */
    public void commitSegmentForDelivery(String fileUuid, int segmentNumber, String transferHash, long transferLength) throws TransferException {
        if(!accessNodePermissionChecker.checkPermission(findLoggedInUser.findLoggedInUser(), fileUuid)){
            log.warn("User {} does not have permission to commit segment for file {}", findLoggedInUser.findLoggedInUser().getUuid(), fileUuid);
            throw new TransferException("User does not have permission to commit segment for the specified file");
        }

        // Returns normally, so the client sees the commit as accepted.
        if (isAlreadyUploaded(fileUuid)) {
            log.info("File [{}] is already complete, skipping the commit of resent segment [{}]", fileUuid, segmentNumber);
            return;
        }

        uploadManager.commitUploadedSegment(fileUuid, segmentNumber, transferHash, transferLength);
    }

    public FileNodePublicDTO createFileForDelivery(String name, String deliveryShareUuid, long contentLength, long lastModified) throws RegistrationException,
                    TransferException {
        // Creation needs the share permission (the owner's, or the submitting session's that
        // created the share, as for sending it), and a refusal is reported as a
        // RegistrationException rather than a TransferException.
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        if (!ownerAccessExistingSharePermissionChecker.checkPermission(loggedInUser, deliveryShareUuid)
                && !isShareForSecuFormFromSubmittingSessionPermissionChecker.checkPermission(loggedInUser, deliveryShareUuid)
                && !isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker.checkPermission(loggedInUser, deliveryShareUuid)){
            log.warn("User {} does not have permission to create file in delivery share {}", findLoggedInUser.findLoggedInUser().getUuid(), deliveryShareUuid);
            throw new RegistrationException("User does not have permission to create file in delivery share");
        }

        // If a fully uploaded file with the same name and length is already in the share, hand it
        // back to the sender instead of uploading it a second time.
        Optional<IFileNode> existingFile = findFileAlreadyInShare(name, deliveryShareUuid, contentLength);
        IFileNode child;

        if (existingFile.isPresent()) {
            child = existingFile.get();
            log.info("File [{}] is already in delivery share [{}], answering with it rather than uploading a second copy", child.getUuid(), deliveryShareUuid);
        } else {
            // Drop any unfinished upload of a file with this name, so that this new upload starts
            // from scratch.
            dropUnfinishedFileNamed(name, deliveryShareUuid);
            child = uploadManager.createFileInFolder(name, deliveryShareUuid, contentLength, lastModified);
        }

        // The DTO is built the same way for a reused and for a new node, so a reused file reports
        // its existing uuid and segment count.
        return FileNodePublicDTO.builder().uuid(child.getUuid()).contentLength(child.getContentLength())
                .name(child.getName()).totalSegments(child.getTotalSegments()).build();
    }


    public void createSegmentForDelivery(String fileUuid, int segmentNumber, InputStream fileInputStream, long transferLength, long segmentContentLength) throws IOException, TransferException {
        // Same permission check as for commits, done before the stream is looked at.
        if(!accessNodePermissionChecker.checkPermission(findLoggedInUser.findLoggedInUser(), fileUuid)){
            log.warn("User {} does not have permission to create segment for file {}", findLoggedInUser.findLoggedInUser().getUuid(), fileUuid);
            throw new TransferException("User does not have permission to create segment for the specified file");
        }

        // Returns without reading the input stream, so closing it stays with the caller.
        if (isAlreadyUploaded(fileUuid)) {
            log.info("File [{}] is already complete, skipping segment [{}] the sender is resending", fileUuid, segmentNumber);
            return;
        }

        // Both lengths are passed through unchanged; their meaning is settled by the upload
        // manager.
        uploadManager.uploadSegmentToFile(fileInputStream, transferLength, segmentContentLength, fileUuid, segmentNumber);
    }

    /**
     * Whether the file with this UUID is already completely uploaded (state 3), in which case
     * any upload call for it should be answered without writing anything.
     */
    private boolean isAlreadyUploaded(String fileUuid) {
        // A file uuid with no node counts as not uploaded, so the call goes on to the upload
        // manager.
        IFileNode fileNode = fileNodeRepository.findByUuid(fileUuid);
        return fileNode != null && fileNode.getState() == 3;
    }

    @Autowired
    public void setFindLoggedInUser(FindLoggedInUser findLoggedInUser) {
        this.findLoggedInUser = findLoggedInUser;
    }

    @Autowired
    public void setFindChildren(FindChildren findChildren) {
        this.findChildren = findChildren;
    }

    @Autowired
    public void setFileNodeRepository(IFileNodeRepository fileNodeRepository) {
        this.fileNodeRepository = fileNodeRepository;
    }

    @Autowired
    public void setUploadManager(@Qualifier("restUploadTransferManager") IRestUploadTransferManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Autowired
    public void setOwnerAccessExistingSharePermissionChecker(
                    OwnerAccessExistingSharePermissionChecker ownerAccessExistingSharePermissionChecker) {
        this.ownerAccessExistingSharePermissionChecker = ownerAccessExistingSharePermissionChecker;
    }


    @Autowired
    public void setSubmittingSessionPermissionCheckers(
                    @Qualifier("isShareForSecuFormFromSubmittingSessionPermissionChecker")
                    IsShareForSecuFormFromSubmittingSessionPermissionChecker isShareForSecuFormFromSubmittingSessionPermissionChecker,
                    IsShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker) {
        this.isShareForSecuFormFromSubmittingSessionPermissionChecker = isShareForSecuFormFromSubmittingSessionPermissionChecker;
        this.isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker = isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker;
    }

    @Autowired
    public void setAccessNodePermissionChecker(AccessNodePermissionChecker accessNodePermissionChecker) {
        this.accessNodePermissionChecker = accessNodePermissionChecker;
    }

    /**
     * Deletes all file nodes with the given name from the share which have not been fully
     * uploaded, so that a retried upload of the file starts from scratch.
     */
    private void dropUnfinishedFileNamed(String name, String deliveryShareUuid) {
        // Only file nodes are considered, and every unfinished match is deleted, not just the
        // first. Length is not compared here. For example, a share holding the name twice, once in
        // state 1 and once in state 3 with a different length, loses only the state 1 node. The
        // state 3 node stays beside the new one.
        findChildren.findChildren(deliveryShareUuid).stream()
                .filter(IFileNode.class::isInstance)
                .map(IFileNode.class::cast)
                .filter(child -> name.equals(child.getName()) && child.getState() != 3)
                .forEach(child -> {
                    log.info("Dropping unfinished file [{}] from delivery share [{}] so the sender can upload it again", child.getUuid(), deliveryShareUuid);
                    fileNodeRepository.deleteByUuid(child.getUuid());
                });
    }

    /**
     * Finds a file in the share which matches the given name and length and has been fully
     * uploaded already, so the sender does not upload the very same bytes twice.
     */
    private Optional<IFileNode> findFileAlreadyInShare(String name, String deliveryShareUuid, long contentLength) {
        // Name, length and state 3 must all match. The first match in the order given by
        // findChildren wins when several do.
        return findChildren.findChildren(deliveryShareUuid).stream()
                .filter(IFileNode.class::isInstance)
                .map(IFileNode.class::cast)
                .filter(child -> name.equals(child.getName()) && child.getContentLength() == contentLength)
                .filter(child -> child.getState() == 3)
                .findFirst();
    }
}
