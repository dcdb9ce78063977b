/*
 * Tells for email addresses whether their domain belongs to the trust network, whose peer servers
 * take the deliveries to those addresses.
 */
package com.dravanix.trust_networks.connection.infrastructure;

import java.util.List;
import java.util.Map;

public interface IsEmailDomainInTrustNetworkInterface {

    /**
     * One entry per distinct address, in the order of the given list: true when the address's
     * domain is served by a peer of the trust network.
     */
    Map<String, Boolean> isEmailDomainInTrustNetwork(List<String> emails);
}
