/*
 * A peer server this server exchanges deliveries with: its base url, the token it is addressed
 * with, and the local user that stands for its senders (the owner of the shares it forwards here).
 */
package com.dravanix.trust_networks.domain.peer.model;

public record NetworkPeer(PeerId id, String url, String token, String mirrorUserUuid) {
}
