/*
 * Which trust-network features this server takes part in, by their release flags.
 */
package com.dravanix.trust_networks.domain.common.infrastructure;

import com.dravanix.config.resolver.ReleaseFlagResolver;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TrustNetworkAvailability {

    static final String SENDER_SECUPASS_RESET_FLAG = "dravanix.releaseFlags.trustNetworks.senderSecuPassReset.enabled";

    private final ReleaseFlagResolver releaseFlagResolver;

    /**
     * Whether a sender's SecuPass reset invalidates the sender's forwarded encrypted deliveries and
     * tells their peers.
     */
    public boolean isSenderSecuPassResetEnabled() {
        return releaseFlagResolver.isReleaseFlagEnabled(SENDER_SECUPASS_RESET_FLAG);
    }
}
