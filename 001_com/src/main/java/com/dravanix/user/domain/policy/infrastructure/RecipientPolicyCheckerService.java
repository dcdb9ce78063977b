/*
 * The recipient policy: wildcard patterns ('*' any run of characters, '?' one character) matched
 * case-insensitively against a whole recipient address. A recipient matching the setting
 * dravanix.recipient.blacklist is disallowed; when dravanix.recipient.whitelist is set, so is any
 * recipient matching none of its patterns. Both are comma separated; empty means no restriction.
 */
package com.dravanix.user.domain.policy.infrastructure;

import com.dravanix.model.IUser;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class RecipientPolicyCheckerService {

    static final String BLACKLIST_KEY = "dravanix.recipient.blacklist";
    static final String WHITELIST_KEY = "dravanix.recipient.whitelist";

    private final Environment environment;

    /**
     * The recipients, as given, that the policy does not let the sender address.
     */
    public Set<String> findDisallowedRecipients(IUser sender, List<String> recipients) {
        final List<String> blacklist = patterns(BLACKLIST_KEY);
        final List<String> whitelist = patterns(WHITELIST_KEY);
        final Set<String> disallowed = recipients.stream()
                .filter(recipient -> matchesAny(recipient, blacklist) || (!whitelist.isEmpty() && !matchesAny(recipient, whitelist)))
                .collect(Collectors.toSet());
        if (!disallowed.isEmpty()) {
            log.info("{} recipient(s) of sender [{}] are not allowed by the recipient policy", disallowed.size(), sender.getUuid());
        }
        return disallowed;
    }

    private List<String> patterns(String key) {
        return Arrays.stream(environment.getProperty(key, "").split(","))
                .map(String::trim).filter(pattern -> !pattern.isEmpty()).toList();
    }

    private static boolean matchesAny(String recipient, List<String> patterns) {
        final String address = recipient.trim();
        return patterns.stream().anyMatch(pattern -> FilenameUtils.wildcardMatch(address, pattern, IOCase.INSENSITIVE));
    }
}
