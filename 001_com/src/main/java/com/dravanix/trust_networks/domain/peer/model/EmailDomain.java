/*
 * The domain part of an e-mail address, lower-cased, e.g. "partner.example" for
 * "Bob@Partner.Example". An address without a domain part has no EmailDomain.
 */
package com.dravanix.trust_networks.domain.peer.model;

import java.util.Locale;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class EmailDomain {

    String value;

    /**
     * The domain after the last "@" of the trimmed address; empty for null, for an address
     * without "@" and for one that ends with it.
     */
    public static Optional<EmailDomain> ofAddress(String address) {
        String domain = StringUtils.substringAfterLast(StringUtils.trim(address), "@");
        return StringUtils.isBlank(domain) ? Optional.empty() : Optional.of(new EmailDomain(domain.toLowerCase(Locale.ROOT)));
    }
}
