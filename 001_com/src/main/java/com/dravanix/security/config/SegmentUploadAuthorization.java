/*
 * Decides whether a segment upload request may proceed, as a Spring Security request authorization
 * manager that can be switched on by a release flag. When the flag is on, authorize reads the file
 * UUID from the path and first checks the caller's right to upload to that file in mayUpload. Only
 * if that passes does withinSegmentBound compare the request's Content-Length with the stored file
 * node. Both must pass; nothing is kept between requests.
 */
package com.dravanix.security.config;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.model.IFileNode;
import com.dravanix.server.persistence.node.IFileNodeRepository;
import com.dravanix.server.security.method.CustomAuthorizer;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.security.authorization.AuthorityAuthorizationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

/**
 * Authorizes a segment upload request when {@link #RELEASE_FLAG} is enabled. The caller must be allowed to
 * upload to the file, and the declared Content-Length of the request must fit a segment of that file plus
 * {@link #MAX_REQUEST_OVERHEAD_BYTES}.
 */
@NullMarked
@Component
@AllArgsConstructor
@Log4j2
public class SegmentUploadAuthorization implements AuthorizationManager<RequestAuthorizationContext> {

    /** Release flag enabling this check; while it is disabled every request is granted. */
    public static final String RELEASE_FLAG = "dravanix.releaseFlags.security.segmentUploadAuthorization.enabled";

    /** URI pattern of a segment upload. */
    public static final String SEGMENT_UPLOAD_PATH = "/api/2/file/{fileUuid}/upload/{segmentNumber:\\d+}";

    /** Grants submitters and senders. */
    private static final AuthorizationManager<RequestAuthorizationContext> SUBMITTER_OR_SENDER =
        AuthorityAuthorizationManager.hasAnyAuthority("ROLE_SUBMITTER", "ROLE_SENDER");

    /**
     * Evaluates the named permission checkers against the file UUID.
     */
    private final CustomAuthorizer authz;
    /**
     * Supplies the declared file size used to bound the request.
     */
    private final IFileNodeRepository fileNodeRepository;
    private final ReleaseFlagResolver releaseFlags;

    @Override
    public AuthorizationResult authorize(Supplier<? extends @Nullable Authentication> authentication, RequestAuthorizationContext context) {
        // Checked on every request, so toggling the flag takes effect without rebuilding the
        // chain.
        if (!releaseFlags.isReleaseFlagEnabled(RELEASE_FLAG)) {
            return new AuthorizationDecision(true);
        }
        // Bound by the {fileUuid} variable of SEGMENT_UPLOAD_PATH.
        String fileUuid = context.getVariables().get("fileUuid");
        // The && short-circuits, so the repository lookup and size check run only for callers
        // already allowed to upload.
        boolean allowed = mayUpload(authentication, context, fileUuid) && withinSegmentBound(context.getRequest(), fileUuid);
        return new AuthorizationDecision(allowed);
    }

    private boolean mayUpload(Supplier<? extends @Nullable Authentication> authentication, RequestAuthorizationContext context, String fileUuid) {
        // The role result may be null, which is treated as not granted.
        AuthorizationResult result = SUBMITTER_OR_SENDER.authorize(authentication, context);
        // Submitters or senders need node access to the file; a submitting SecuForm session passes
        // through either session checker, regardless of role.
        return (result != null && result.isGranted() && authz.checkParam(fileUuid, "accessNodePermissionChecker"))
            || authz.checkParam(fileUuid, "isFileForSecuFormFromSubmittingSessionPermissionChecker")
            || authz.checkParam(fileUuid, "isFileForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker");
    }

    /**
     * Rejects requests without a Content-Length, requests for unknown files, and requests longer than a segment
     * of the file plus {@link #MAX_REQUEST_OVERHEAD_BYTES}.
     */
    private boolean withinSegmentBound(HttpServletRequest request, String fileUuid) {
        long contentLengthLong = request.getContentLengthLong();
        // getContentLengthLong returns -1 when the length is unknown, for example with chunked
        // transfer encoding, so such requests are refused.
        if (contentLengthLong < 0L) {
            log.warn("Rejecting segment upload for file [{}] without a Content-Length", fileUuid);
            return false;
        }
        IFileNode node = fileNodeRepository.findByUuid(fileUuid);
        // An unknown UUID is refused rather than given a default bound.
        if (node == null) {
            return false;
        }
        // A segment is at most the declared file size, capped at MAX_SEGMENT_BYTES.
        long maxAllowedBytes = Math.min(node.getContentLength(), MAX_SEGMENT_BYTES) + MAX_REQUEST_OVERHEAD_BYTES;
        // For a file declared as 1 MiB the bound is min(1,048,576, 209,715,200) + 8,192 =
        // 1,056,768 bytes. For a 1 GiB file the 200 MiB cap applies, giving 209,723,392 bytes.
        if (contentLengthLong > maxAllowedBytes) {
            log.warn("Rejecting segment upload for file [{}]: request of {} bytes exceeds the {} bytes allowed for a segment of a file declared as {} bytes",
                fileUuid, contentLengthLong, maxAllowedBytes, node.getContentLength());
            return false;
        }
        return true;
    }

    /**
     * Allowance for what a multipart request adds to the bytes of the segment, such as boundaries and part headers.
     */
    static final long MAX_REQUEST_OVERHEAD_BYTES = 8 * 1024L;

    /**
     * Upper bound for a segment, whatever file size was declared.
     */
    static final long MAX_SEGMENT_BYTES = 200 * 1024 * 1024L;

}
