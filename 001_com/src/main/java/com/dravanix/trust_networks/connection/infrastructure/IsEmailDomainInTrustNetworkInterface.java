/*
 * Tells for email addresses whether their domain belongs to the trust network, whose peer servers
 * take the deliveries to those addresses.
 */
package com.dravanix.trust_networks.connection.infrastructure;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IsEmailDomainInTrustNetworkInterface {

    /**
     * One entry per distinct address, in the order of the given list: true when the address's
     * domain is served by a peer of the trust network.
     */
    Map<String, Boolean> isEmailDomainInTrustNetwork(List<String> emails);

    /**
     * Whether the domain of the address is served by a peer of the trust network.
     */
    boolean isEmailDomainInTrustNetwork(String email);

    /**
     * The base url of the peer server that serves the domain of the address; empty when no peer
     * does.
     */
    Optional<URL> getTrustNetworkUrlForEmailDomain(String email);
}
