/*
 * Brings the known peer servers (TRUST_NETWORK_PEER) in line with the trust-network registry. The
 * job GETs the peer list from the url in dravanix.trustnetworks.registry.url, a JSON array of
 * {"uuid", "url", "token"}, and in one transaction stores every listed peer (a new one is added,
 * a known one takes the listed url and token and keeps its mirror user) and removes the peers the
 * registry no longer lists. Entries without a uuid, an absolute http(s) url or a token, and the
 * entry of this server itself (its url is dravanix.base.url), are left out. A registry that
 * can't be reached or answers something else changes nothing. A server that opted out of the trust
 * networks, or names no registry, skips the job.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerDatabaseEntity;
import com.dravanix.trust_networks.domain.peer.infrastructure.NetworkPeerRepository;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeer;
import com.dravanix.trust_networks.domain.peer.model.NetworkPeers;
import com.dravanix.trust_networks.domain.peer.model.PeerId;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Log4j2
@Component
@DisallowConcurrentExecution
public class TrustNetworkSyncWithRegistryCronBean extends AbstractExecuteCronBean {

    static final String REGISTRY_URL = "dravanix.trustnetworks.registry.url";

    /** Spreads the calls of the servers of a trust network over two minutes. */
    private static final int MAX_JITTER_SECONDS = 120;

    /** Column sizes of TRUST_NETWORK_PEER. */
    private static final int MAX_URL_LENGTH = 2048;
    private static final int MAX_TOKEN_LENGTH = 255;

    /** One peer as the registry lists it. */
    record RegistryPeer(UUID uuid, String url, String token) {
    }

    private final LoadConfigService loadConfigService;
    private final NetworkPeerRepository networkPeerRepository;
    private final NetworkPeers networkPeers;
    private final RestClient restClient;

    public TrustNetworkSyncWithRegistryCronBean(LoadConfigService loadConfigService,
                                                NetworkPeerRepository networkPeerRepository,
                                                NetworkPeers networkPeers) {
        super(MAX_JITTER_SECONDS);
        this.loadConfigService = loadConfigService;
        this.networkPeerRepository = networkPeerRepository;
        this.networkPeers = networkPeers;
        var requestFactory = new JdkClientHttpRequestFactory(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
        requestFactory.setReadTimeout(Duration.ofSeconds(30));
        this.restClient = RestClient.builder().requestFactory(requestFactory).build();
    }

    @Override
    public boolean isEnabled() {
        return !loadConfigService.loadValueBooleanPrimitive(TrustNetworkRetryForwardingCronBean.OPTED_OUT)
                && StringUtils.isNotBlank(loadConfigService.loadValueString(REGISTRY_URL));
    }

    @Override
    public void doExecute() {
        final String registryUrl = loadConfigService.loadValueString(REGISTRY_URL).trim();
        final List<RegistryPeer> listed;
        try {
            listed = restClient.get().uri(URI.create(registryUrl))
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .body(new ParameterizedTypeReference<List<RegistryPeer>>() {
                    });
        } catch (RestClientException | IllegalArgumentException e) {
            log.warn("Could not read the trust-network registry at [{}], the peers stay as they are", registryUrl, e);
            return;
        }
        if (listed == null) {
            log.warn("The trust-network registry at [{}] answered without a peer list, the peers stay as they are", registryUrl);
            return;
        }
        executeInTransaction(() -> applyRegistry(listed), TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    private void applyRegistry(List<RegistryPeer> listed) {
        final String ownUrl = normalizedUrl(loadConfigService.loadValueString("dravanix.base.url"));
        final Set<UUID> listedUuids = new HashSet<>();
        final List<NetworkPeerDatabaseEntity> peers = new ArrayList<>();
        for (RegistryPeer entry : listed) {
            if (entry == null || entry.uuid() == null) {
                log.warn("Ignoring a trust-network registry entry without a uuid");
                continue;
            }
            // A listed peer is kept even when its entry is unusable, so a bad entry removes nothing.
            listedUuids.add(entry.uuid());
            if (!isUsable(entry)) {
                log.warn("Ignoring the trust-network registry entry of peer [{}]: it needs an http(s) url and a token", entry.uuid());
                continue;
            }
            if (normalizedUrl(entry.url()).equals(ownUrl)) {
                continue;
            }
            final String mirrorUserUuid = networkPeers.getByUuid(PeerId.from(entry.uuid()))
                    .map(NetworkPeer::mirrorUserUuid)
                    .orElse(null);
            peers.add(new NetworkPeerDatabaseEntity(entry.uuid(), entry.url().trim(), entry.token(), mirrorUserUuid));
        }
        networkPeerRepository.saveAll(peers);
        final List<UUID> unlisted = networkPeerRepository.findAllUuids().stream()
                .filter(uuid -> !listedUuids.contains(uuid))
                .toList();
        networkPeerRepository.deleteAllById(unlisted);
        log.info("Synchronized the trust-network peers with the registry: #{} stored, #{} removed", peers.size(), unlisted.size());
    }

    private static boolean isUsable(RegistryPeer entry) {
        if (StringUtils.isBlank(entry.token()) || entry.token().length() > MAX_TOKEN_LENGTH
                || StringUtils.isBlank(entry.url()) || entry.url().trim().length() > MAX_URL_LENGTH) {
            return false;
        }
        try {
            final URI uri = URI.create(entry.url().trim());
            final String scheme = Objects.toString(uri.getScheme(), "").toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String normalizedUrl(String url) {
        return Strings.CS.removeEnd(StringUtils.trimToEmpty(url), "/").toLowerCase(Locale.ROOT);
    }
}
