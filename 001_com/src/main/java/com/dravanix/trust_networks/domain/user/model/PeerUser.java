/*
 * The local user that stands for a peer server: deliveries forwarded from the peer are sent by
 * it, and events for the peer are addressed to it.
 */
package com.dravanix.trust_networks.domain.user.model;

import com.dravanix.trust_networks.domain.peer.model.PeerId;
import com.dravanix.user.domain.user.model.SecutransferUserId;

import lombok.Value;

@Value(staticConstructor = "from")
public class PeerUser {

    PeerId peerId;
    SecutransferUserId userId;
}
