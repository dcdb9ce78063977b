/*
 * Request body of the delivery password check: {"password": "..."}.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest.dto.request;

import lombok.Data;

@Data
public class DeliveryPasswordProtectionVerificationDTO {

    private String password;
}
