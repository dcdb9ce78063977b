/*
 * The filename blacklist: wildcard patterns ('*' any run of characters, '?' one character),
 * matched case-insensitively against a whole file name. The patterns come from the setting
 * dravanix.filename.blacklist (comma separated; empty means no file name is forbidden).
 */
package com.dravanix.user.domain.policy.infrastructure;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FilenamePolicyCheckerService {

    static final String BLACKLIST_KEY = "dravanix.filename.blacklist";

    private final Environment environment;

    /**
     * The first blacklist pattern the file name matches, if any.
     */
    public Optional<String> findViolatedPattern(String filename) {
        if (filename == null) {
            return Optional.empty();
        }
        final String name = filename.toLowerCase(Locale.ROOT);
        return patterns().stream().filter(pattern -> toRegex(pattern).matcher(name).matches()).findFirst();
    }

    /**
     * The patterns that name files literally, without '*' or '?'.
     */
    public List<String> blacklistPatternsWithoutWildcards() {
        return patterns().stream().filter(pattern -> pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0).toList();
    }

    private List<String> patterns() {
        return Arrays.stream(environment.getProperty(BLACKLIST_KEY, "").split(","))
                .map(String::trim).filter(pattern -> !pattern.isEmpty()).toList();
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toLowerCase(Locale.ROOT).toCharArray()) {
            switch (c) {
                case '*' -> regex.append(".*");
                case '?' -> regex.append('.');
                default -> regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
