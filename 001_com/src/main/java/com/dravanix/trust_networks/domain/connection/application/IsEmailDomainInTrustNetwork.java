/*
 * Decides trust-network membership of email domains from the known peer servers: a domain belongs
 * to the trust network when a peer's url is served under it, so "partner.example" and
 * "mail.partner.example" both count for "bob@partner.example". A server that opted out of the trust
 * networks treats every domain as outside.
 */
package com.dravanix.trust_networks.domain.connection.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.trust_networks.connection.infrastructure.IsEmailDomainInTrustNetworkInterface;
import com.dravanix.trust_networks.domain.connection.infrastructure.NetworkPeerUrlRepository;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Service
@RequiredArgsConstructor
public class IsEmailDomainInTrustNetwork implements IsEmailDomainInTrustNetworkInterface {

    private static final String OPTED_OUT = "dravanix.trustnetworks.opted.out";

    private final NetworkPeerUrlRepository networkPeerUrlRepository;
    private final LoadConfigService loadConfigService;

    @Override
    @Transactional(readOnly = true)
    public Map<String, Boolean> isEmailDomainInTrustNetwork(List<String> emails) {
        Set<String> peerHosts = loadConfigService.loadValueBooleanPrimitive(OPTED_OUT)
                ? Set.of()
                : networkPeerUrlRepository.findAllUrls().stream()
                        .map(IsEmailDomainInTrustNetwork::hostOf)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String email : emails) {
            result.put(email, isServedByPeer(domainOf(email), peerHosts));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isEmailDomainInTrustNetwork(String email) {
        return getTrustNetworkUrlForEmailDomain(email).isPresent();
    }

    /**
     * The first peer, in the order the peers are stored, whose url is served under the domain;
     * peers with a url that is not a valid URL are skipped.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<URL> getTrustNetworkUrlForEmailDomain(String email) {
        String domain = domainOf(email);
        return findPeerUrls().stream()
                .filter(url -> {
                    String host = hostOf(url);
                    return host != null && isServedByPeer(domain, Set.of(host));
                })
                .map(IsEmailDomainInTrustNetwork::toUrl)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * No peers at all when the server opted out of the trust networks.
     */
    private List<String> findPeerUrls() {
        return loadConfigService.loadValueBooleanPrimitive(OPTED_OUT) ? List.of() : networkPeerUrlRepository.findAllUrls();
    }

    private static URL toUrl(String url) {
        try {
            return new URI(url).toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            log.warn("Ignoring trust network peer with malformed url [{}]", url);
            return null;
        }
    }

    /**
     * A domain without a dot (e.g. a bare top-level domain) never matches, so that it cannot take in
     * every peer below it.
     */
    private static boolean isServedByPeer(String domain, Set<String> peerHosts) {
        if (domain == null || !domain.contains(".")) {
            return false;
        }
        return peerHosts.stream().anyMatch(host -> host.equals(domain) || host.endsWith("." + domain));
    }

    private static String domainOf(String email) {
        String domain = StringUtils.substringAfterLast(StringUtils.trim(email), "@");
        return StringUtils.isEmpty(domain) ? null : domain.toLowerCase(Locale.ROOT);
    }

    private static String hostOf(String url) {
        try {
            String host = new URI(url).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (URISyntaxException e) {
            log.warn("Ignoring trust network peer with malformed url [{}]", url);
            return null;
        }
    }
}
