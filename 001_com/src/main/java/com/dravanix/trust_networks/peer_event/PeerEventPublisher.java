/*
 * Sends a peer event to the peer server that the given local user stands for (the owner of the
 * shares that peer forwarded here, or the mirror user of a peer). The event goes as JSON
 * {type, occurredAt, payload} by POST to the peer's PATH, with the peer's token in the
 * x-peer-token header. An event for a user that stands for no peer has nowhere to go and is
 * dropped; a peer that can't be reached is logged, the local work goes on.
 */
package com.dravanix.trust_networks.peer_event;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Service
@Log4j2
public class PeerEventPublisher {

    public static final String PATH = "/api/trust-networks/peer-events";
    public static final String TOKEN_HEADER = "x-peer-token";

    private final NetworkPeers networkPeers;
    private final RestClient restClient;

    public PeerEventPublisher(NetworkPeers networkPeers) {
        this.networkPeers = networkPeers;
        var requestFactory = new JdkClientHttpRequestFactory(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
        requestFactory.setReadTimeout(Duration.ofSeconds(30));
        this.restClient = RestClient.builder().requestFactory(requestFactory).build();
    }

    public void publishEvent(UUID peerUserUuid, UniformPreciseTime occurredAt, PeerEventPayload payload) {
        var peer = networkPeers.getByMirrorUserUuid(peerUserUuid.toString());
        if (peer.isEmpty()) {
            log.warn("User [{}] stands for no known peer, the {} event is not sent", peerUserUuid, payload.getClass().getSimpleName());
            return;
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", payload.getClass().getSimpleName());
        event.put("occurredAt", occurredAt.instant().toString());
        event.put("payload", payload);
        try {
            restClient.post().uri(StringUtils.removeEnd(peer.get().url(), "/") + PATH)
                    .header(TOKEN_HEADER, peer.get().token())
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(event)
                    .retrieve()
                    .toBodilessEntity();
            log.info("Sent the {} event to peer [{}]", event.get("type"), peer.get().id().id());
        } catch (RestClientException e) {
            log.warn("Could not send the {} event to peer [{}] at [{}]", event.get("type"), peer.get().id().id(), peer.get().url(), e);
        }
    }
}
