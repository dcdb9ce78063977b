/*
 * Registers a file against a draft delivery and starts a resumable upload in the storage domain
 * over REST. A request passes the method-level authorization expression, then a body check, then
 * the logged-in user and the request fields are handed to the registration service. The service's
 * typed result is mapped to an HTTP status. A success becomes a response carrying the upload
 * permit token, the part size, the storage endpoints derived from the file uuid, and optional
 * encryption parameters. Rejections that need detail get an ErrorRESTWrapper body built from an
 * exception instance that is created but never thrown.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.wrapper.ErrorRESTWrapper;
import com.dravanix.exception.FileNotAllowedException;
import com.dravanix.exception.IMetadataHoldingException;
import com.dravanix.exception.transfer.MaxUploadSizeExceededException;
import com.dravanix.exception.transfer.TransferQuotaExceededException;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.application.RegisterDeliveryFileResult;
import com.dravanix.secumails.domain.delivery.application.RegisterDeliveryFileService;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.rest.ApiService;
import com.dravanix.storage.StorageApiPaths;
import com.dravanix.storage.file.StoredFileId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no per-request state: the two final collaborators are injected through the
 * Lombok-generated constructor and shared by all requests.
 */
@RestController("registerDeliveryFileApi")
@RequestMapping("/api/2/delivery")
@Tag(
        name = "Delivery Files",
        description = "APIs for attaching files to a draft delivery via the storage domain"
)
@AllArgsConstructor
public class RegisterDeliveryFileApi extends ApiService {

    /**
     * Makes every business decision about the registration; this controller only validates the
     * body shape and translates the outcome.
     */
    private final RegisterDeliveryFileService registerDeliveryFileService;
    /**
     * Queried on each call, so the user passed to the service is always the one authenticated for
     * the current request.
     */
    private final FindLoggedInUser findLoggedInUser;

    /**
     * Spring Security evaluates the PreAuthorize expression before the body runs, and any one of
     * its alternatives admits the request: a sender or datarooms authority with node access, a
     * submitter with submit-share access, or either of the two submitting-session checks on the
     * share uuid.
     */
    @Operation(
            summary = "Register a file for a draft delivery",
            description = "Validates and registers a file for a draft (not yet sent) delivery and initiates a resumable upload in the storage domain."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File registered; upload initiated",
                    content = @Content(schema = @Schema(implementation = RegisterDeliveryFileResponse.class))),
            @ApiResponse(responseCode = "400", description = "File name is missing or blank, or the declared size is negative", content = @Content),
            @ApiResponse(responseCode = "403", description = "The logged in user is not the creator of the delivery share", content = @Content),
            @ApiResponse(responseCode = "404", description = "Delivery share not found, or uploads via the storage domain are not enabled on this instance", content = @Content),
            @ApiResponse(responseCode = "409", description = "The delivery was already sent", content = @Content),
            @ApiResponse(responseCode = "413",
                    description = "The declared size exceeds the configured maximum web upload file size",
                    content = @Content(schema = @Schema(implementation = ErrorRESTWrapper.class))),
            @ApiResponse(responseCode = "422", description = "The file name is not allowed by policy",
                    content = @Content(schema = @Schema(implementation = ErrorRESTWrapper.class))),
            @ApiResponse(responseCode = "507",
                    description = "The declared size exceeds the remaining storage quota of the share owner (the sender for shares without an owner)",
                    content = @Content(schema = @Schema(implementation = ErrorRESTWrapper.class))),
    })
    @PostMapping("/{deliveryShareUuid}/files")
    @PreAuthorize(" (hasAnyAuthority('ROLE_SENDER','config.group.datarooms') AND @authz.checkParam(#deliveryShareUuid, 'accessNodePermissionChecker')) OR (hasAuthority('ROLE_SUBMITTER') AND @authz.checkParam(#deliveryShareUuid, 'accessSubmitSharePermissionChecker')) OR "
                  + "(@authz.checkParam(#deliveryShareUuid, 'isShareForSecuFormFromSubmittingSessionPermissionChecker') OR @authz.checkParam(#deliveryShareUuid, 'isShareForSubmitBoxSecuFormFromSubmittingSessionPermissionChecker'))")
    public ResponseEntity<?> registerFile(@PathVariable String deliveryShareUuid,
                                          @RequestBody RegisterDeliveryFileRequest request) {

        // Only name can be null because contentLength and lastModified are primitive longs. A
        // blank name such as "  " or a size of -1 gives 400 without calling the service. A size of
        // 0 is accepted, and lastModified is not checked at all.
        if (request.name() == null || request.name().isBlank() || request.contentLength() < 0) {
            return ResponseEntity.badRequest().build();
        }

        // Resolved only for requests that passed the body check, so malformed requests never reach
        // the user lookup or the service.
        IUser user = findLoggedInUser.findLoggedInUser();
        RegisterDeliveryFileResult result = registerDeliveryFileService.register(
                user,
                deliveryShareUuid,
                request.name(),
                request.contentLength(),
                request.lastModified()
        );

        // The switch has no default branch, so the compiler requires these patterns to cover every
        // result type; adding a new result variant fails compilation until it is mapped here.
        return switch (result) {
            case RegisterDeliveryFileResult.Success success ->
                    ResponseEntity.ok(toResponse(success));
            // Share-not-found answers with an empty-body 404.
            case RegisterDeliveryFileResult.NotFound ignored -> ResponseEntity.notFound().build();
            // A disabled feature also answers with an empty-body 404, so a client cannot tell it
            // apart from a missing share.
            case RegisterDeliveryFileResult.FeatureDisabled ignored -> ResponseEntity.notFound().build();
            case RegisterDeliveryFileResult.NotOwner ignored -> ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            case RegisterDeliveryFileResult.NotDraft ignored -> ResponseEntity.status(HttpStatus.CONFLICT).build();
            // Shares the empty-body 409 with NotDraft; only the status code reaches the client,
            // not which condition caused it.
            case RegisterDeliveryFileResult.SecurityLevelNotSupported ignored -> ResponseEntity.status(HttpStatus.CONFLICT).build();
            // The exception is built only to supply the error name and message for the body;
            // nothing is thrown.
            case RegisterDeliveryFileResult.FileNameNotAllowed ignored ->
                    errorResponse(HttpStatus.UNPROCESSABLE_CONTENT,
                            new FileNotAllowedException("File name is not allowed by policy"));
            // Pairs the configured limit carried by the result with the size the client declared,
            // so the error body can report both numbers.
            case RegisterDeliveryFileResult.MaxFileSizeExceeded exceeded ->
                    errorResponse(HttpStatus.CONTENT_TOO_LARGE,
                            new MaxUploadSizeExceededException("Declared size exceeds the maximum web upload file size",
                                    exceeded.maxFileSizeInByte(), request.contentLength()));
            // Same pattern as the size limit, but the comparison value is the bytes still
            // available, taken from the result.
            case RegisterDeliveryFileResult.QuotaExceeded exceeded ->
                    errorResponse(HttpStatus.INSUFFICIENT_STORAGE,
                            new TransferQuotaExceededException("Declared size exceeds the remaining storage quota",
                                    exceeded.availableBytes(), request.contentLength()));
        };
    }

    /**
     * Builds the error body from the exception instance. For example, FileNotAllowedException
     * yields the error "FileNotAllowedException" plus its message. Metadata is copied only when
     * the exception implements IMetadataHoldingException, and is otherwise left unset.
     */
    private static ResponseEntity<ErrorRESTWrapper> errorResponse(HttpStatus status, Exception error) {
        ErrorREST body = new ErrorREST();
        body.setError(error.getClass().getSimpleName());
        body.setMessage(error.getMessage());
        if (error instanceof IMetadataHoldingException metadataHolder) {
            body.setMetadata(metadataHolder.getMetadata());
        }
        return ResponseEntity.status(status).body(new ErrorRESTWrapper(body));
    }

    private static RegisterDeliveryFileResponse toResponse(RegisterDeliveryFileResult.Success success) {
        // The storage id is derived from the same file uuid that is returned. As a result,
        // fileUuid and the part, complete and abort paths all address one upload.
        StoredFileId id = StoredFileId.from(success.fileUuid());
        return new RegisterDeliveryFileResponse(
                success.fileUuid(),
                success.uploadPermit().token(),
                success.partSizeInByte(),
                StorageApiPaths.uploadPartPath(id),
                StorageApiPaths.completeUploadPath(id),
                StorageApiPaths.abortUploadPath(id),
                encryptionResponse(success)
        );
    }

    /**
     * A null encryption in the result passes through as a null field, which is what marks a
     * delivery that is not end-to-end encrypted.
     */
    private static @Nullable EncryptionResponse encryptionResponse(RegisterDeliveryFileResult.Success success) {
        if (success.encryption() != null) {
            return new EncryptionResponse(success.encryption().algorithm(),
                    success.encryption().plaintextSegmentSizeInByte());
        }
        return null;
    }

    /**
     * Request body. Because only name is a reference type, it is the only field that can be absent
     * as null; the two numeric fields always hold some long.
     */
    public record RegisterDeliveryFileRequest(
            @Schema(
                    description = "File name shown to the recipients",
                    example = "report.pdf",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String name,
            @Schema(
                    description = "Exact size of the file content in bytes; the upload is planned with and verified against it",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            long contentLength,
            @Schema(
                    description = "Last-modified timestamp of the file in milliseconds since the epoch",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            long lastModified
    ) {
    }

    /**
     * Response body. Its field names differ from the service result: the permit token becomes
     * uploadPermit, partSizeInByte becomes partSize, and the three paths are computed rather than
     * taken from the result.
     */
    public record RegisterDeliveryFileResponse(
            @Schema(
                    description = "Uuid of the registered file; it doubles as the id the storage domain keys the upload by",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String fileUuid,
            @Schema(
                    description = "Bearer capability for this upload; presented as the X-Upload-Permit header on every storage API call",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String uploadPermit,
            @Schema(
                    description = "Authoritative part size in bytes the file must be sliced by",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            long partSize,
            @Schema(
                    description = "Origin-relative parts endpoint; a part is PUT to `<uploadPartUrl>/<1-based part number>`",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String uploadPartUrl,
            @Schema(
                    description = "Origin-relative endpoint completing the upload; a successful complete binds the file to the delivery",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String completeUploadUrl,
            @Schema(
                    description = "Origin-relative endpoint releasing the upload via DELETE",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String abortUrl,
            @Schema(
                    description = "Present only for end-to-end encrypted deliveries"
            )
            @Nullable EncryptionResponse encryption
    ) {
    }

    /**
     * Copies the two encryption values from the result unchanged; plaintextSegmentSize comes from
     * plaintextSegmentSizeInByte.
     */
    public record EncryptionResponse(
            @Schema(
                    description = "Algorithm the client encrypts each segment with",
                    example = "AES_CBC",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            String algorithm,
            @Schema(
                    description = "Plaintext bytes per segment (excluding encryption algorithm overhead)",
                    requiredMode = Schema.RequiredMode.REQUIRED
            )
            long plaintextSegmentSize
    ) {
    }
}
