/*
 * Checks the password of a protected delivery for anonymous callers, addressed either by delivery
 * uuid or by delivery share uuid, which is first resolved to a delivery uuid for the logged-in
 * user. Both paths end in verifyPasswordForDelivery. It validates the uuid and draws a token from
 * a per-delivery rate-limit bucket held through the distributed proxy manager. Only then does it
 * call the verification service with the HTTP session. A successful check rotates the session id,
 * while a rejected password still answers 200 with false.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest;

import com.dravanix.domain.commons.model.ValidationError;
import com.dravanix.secumails.domain.delivery.application.DeliveryPasswordProtectionVerificationService;
import com.dravanix.secumails.domain.delivery.application.IDeliveryShareACL;
import com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.request.DeliveryPasswordProtectionVerificationDTO;
import com.dravanix.secumails.domain.delivery.model.DeliveryPasswordProtectionException;
import com.dravanix.secumails.domain.delivery.model.DeliveryShareId;
import com.dravanix.util.ValidationUtil;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Locale;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController(value = "deliveryPasswordProtectionVerificationApi")
@RequestMapping(value = "/api/2/delivery/password-verify")
@Log4j2
public class DeliveryPasswordProtectionVerificationApi {

    private final DeliveryPasswordProtectionVerificationService deliveryPasswordProtectionVerificationService;
    private final IDeliveryShareACL deliveryShareACL;

    /**
     * Buckets are looked up by key, so every caller targeting the same delivery draws from the
     * same bucket rather than one per session or client.
     */
    private final ProxyManager<String> hazelcastProxyManager;

    /**
     * Supplies the limit applied when the bucket for a delivery is first created.
     */
    private final Supplier<BucketConfiguration> deliveryPasswordVerificationLimitConfiguration;

    public DeliveryPasswordProtectionVerificationApi(DeliveryPasswordProtectionVerificationService deliveryPasswordProtectionVerificationService,
                                                     IDeliveryShareACL deliveryShareACL,
                                                     @Qualifier("hazelcastPasswordVerificationMapProxyManager") ProxyManager<String> hazelcastProxyManager,
                                                     @Qualifier("deliveryPasswordVerificationLimitConfiguration") Supplier<BucketConfiguration> deliveryPasswordVerificationLimitConfiguration) {
        this.deliveryPasswordProtectionVerificationService = deliveryPasswordProtectionVerificationService;
        this.deliveryShareACL = deliveryShareACL;
        this.hazelcastProxyManager = hazelcastProxyManager;
        this.deliveryPasswordVerificationLimitConfiguration = deliveryPasswordVerificationLimitConfiguration;
    }

    /**
     * Entry point for clients that already hold the delivery uuid; all checks happen in
     * verifyPasswordForDelivery.
     */
    @PostMapping("/{deliveryUuid}")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public ResponseEntity<Boolean> verifyPassword(HttpServletRequest request,
                                                  @PathVariable String deliveryUuid,
                                                  @RequestBody DeliveryPasswordProtectionVerificationDTO password) {
        return verifyPasswordForDelivery(request, deliveryUuid, password);
    }

    @Operation(
        summary = "Verify the delivery password by delivery share",
        description = "For clients that hold the delivery share uuid instead of the delivery uuid. The delivery is resolved server side for the logged in user and never returned."
    )
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "True when the password was accepted, false when it was rejected"),
        @ApiResponse(responseCode = "400", description = "Malformed delivery share uuid", content = @Content),
        @ApiResponse(responseCode = "404", description = "The current user holds no delivery on this share", content = @Content),
        @ApiResponse(responseCode = "429", description = "Too many password attempts for this delivery", content = @Content)
    })
    @PostMapping("/share/{deliveryShareUuid}")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public ResponseEntity<Boolean> verifyPasswordForShare(HttpServletRequest request,
                                                          @PathVariable String deliveryShareUuid,
                                                          @RequestBody DeliveryPasswordProtectionVerificationDTO password) {
        // A malformed share uuid is answered with 400 before any lookup.
        Either<ValidationError, DeliveryShareId> shareId = DeliveryShareId.from(deliveryShareUuid);
        if (shareId.isLeft()) {
            return ResponseEntity.badRequest().build();
        }
        // Null means the current user holds no delivery on this share; that case is answered with
        // 404 and never reaches the rate limiter, so no bucket is created for it.
        String deliveryUuid = deliveryShareACL.findDeliveryUuidForLoggedInUser(shareId.get());
        if (deliveryUuid == null) {
            log.info("No delivery for the current user on delivery share [{}]", shareId.get().getId());
            return ResponseEntity.notFound().build();
        }
        return verifyPasswordForDelivery(request, deliveryUuid, password);
    }

    /**
     * The order of checks matters. A null body throws, and a malformed uuid gets 400 without
     * touching the limiter. An exhausted bucket gets 429 before a session is created or the
     * service is called, so blocked attempts never reach the password check.
     */
    private ResponseEntity<Boolean> verifyPasswordForDelivery(HttpServletRequest request,
                                                              String deliveryUuid,
                                                              DeliveryPasswordProtectionVerificationDTO password) {
        if (password == null) throw new IllegalArgumentException("Password must be provided");
        if (!ValidationUtil.isValidUUID(deliveryUuid)) {
            return ResponseEntity.badRequest().build();
        }

        log.debug("Verifying password for delivery [{}]", deliveryUuid);
        if (isPasswordVerificationRequestLimitExceeded(deliveryUuid)) {
            log.info("Rate limit exceeded for password verification request from for delivery [{}]", deliveryUuid);
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).build();
        }
        // Creates a session when the caller has none, since the service is always handed one.
        HttpSession session = request.getSession(true);
        Either<ValidationError, Boolean> result = deliveryPasswordProtectionVerificationService.verifyPassword(deliveryUuid, password.getPassword(), session);
        // A Left from the service becomes a DeliveryPasswordProtectionException whose field error
        // on "password" carries the error code. A Right of false is not an error and is returned
        // as 200 false.
        boolean verified = result.getOrElseThrow(() -> createException("password", result.getLeft().getErrorCode().getErrorCode()));
        if (verified) {
            // After a successful check the session gets a new id while keeping its contents, so an
            // id known before verification no longer refers to this session.
            request.changeSessionId();
        }
        return ResponseEntity.ok(verified);
    }

    /**
     * Reports true when the delivery's bucket had no token left. Every call that gets here uses a
     * token, including one whose password turns out to be correct.
     */
    protected boolean isPasswordVerificationRequestLimitExceeded(String deliveryUuid) {
        // One shared bucket per delivery, keyed case-insensitively
        Bucket bucket = hazelcastProxyManager.builder().build(deliveryUuid.toLowerCase(Locale.ROOT), deliveryPasswordVerificationLimitConfiguration);
        // tryConsume returns false and takes nothing when the bucket is empty, so the negation
        // reads as "limit exceeded".
        return !bucket.tryConsume(1);
    }

    @NotNull
    private static DeliveryPasswordProtectionException createException(String field, String msg) {
        // The message is fixed and generic; the specific error code travels only in the field
        // error.
        DeliveryPasswordProtectionException e = new DeliveryPasswordProtectionException("Error during password verification");
        e.addFieldError(field, msg);
        return e;
    }

}
