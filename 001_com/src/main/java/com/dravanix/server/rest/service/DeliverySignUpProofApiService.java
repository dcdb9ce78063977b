/*
 * Accepts anonymous requests for a delivery sign-up proof and forwards the delivery UUID and
 * address to RequestDeliverySignUpProof. On success it answers 202 Accepted with no body.
 */
package com.dravanix.server.rest.service;

import com.dravanix.secumails.domain.delivery.application.RequestDeliverySignUpProof;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("/api/2/signup")
public class DeliverySignUpProofApiService {

    private final RequestDeliverySignUpProof requestDeliverySignUpProof;

    @PostMapping("/delivery/proof")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void requestDeliverySignUpProof(@RequestBody RequestDeliverySignUpProofRequest request) {
        var command = request.command();
        // A body without a command is accepted silently: nothing is requested, but the status is
        // still 202.
        if (command != null) {
            requestDeliverySignUpProof.request(command.deliveryUuid(), command.address());
        }
    }

    /**
     * The JSON body nests the fields, for example {"command": {"deliveryUuid": ..., "address":
     * ...}}.
     */
    public record RequestDeliverySignUpProofRequest(RequestDeliverySignUpProofRequest.Command command) {
        public record Command(String deliveryUuid, String address) {}
    }

}
