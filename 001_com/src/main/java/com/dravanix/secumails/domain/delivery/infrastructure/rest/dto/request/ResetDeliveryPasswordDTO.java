/*
 * Carries the new password of a reset request and declares bean validation that rejects blank
 * values and lengths over 200.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResetDeliveryPasswordDTO {
    /**
     * The 200 limit is the same as RecipientPlaintextPassword.MAX_LENGTH.
     */
    @NotBlank
    @Size(min = 1, max = 200)
    @Schema(description = "The new plaintext password for the delivery. Must satisfy the configured level 1 password policy.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String password;
}
