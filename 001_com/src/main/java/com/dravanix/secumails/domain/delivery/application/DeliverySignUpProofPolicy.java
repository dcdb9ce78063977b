/*
 * Answers whether delivery sign-up requires proof by reading the
 * dravanix.download.signup.proof.enabled setting as a primitive boolean on each call.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.config.application.LoadConfigService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DeliverySignUpProofPolicy {
    private final LoadConfigService loadConfigService;

    public boolean isRequired() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.download.signup.proof.enabled");
    }
}
