/*
 * Published when a delivery went between an e-mail domain and a peer server of the trust network:
 * sent to a recipient of that domain at the peer, or received from a sender of that domain through
 * the peer. Carries the domain, the peer's url and the moment of the exchange.
 */
package com.dravanix.trust_networks.domain.peer.model;

import java.time.Instant;

public record PeerExchanged(Direction direction, String emailDomain, String peerUrl, Instant exchangedAt) {

    public enum Direction {
        SENT,
        RECEIVED
    }

    public static PeerExchanged sent(String emailDomain, String peerUrl, Instant exchangedAt) {
        return new PeerExchanged(Direction.SENT, emailDomain, peerUrl, exchangedAt);
    }

    public static PeerExchanged received(String emailDomain, String peerUrl, Instant exchangedAt) {
        return new PeerExchanged(Direction.RECEIVED, emailDomain, peerUrl, exchangedAt);
    }
}
