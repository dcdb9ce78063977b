/*
 * Parses a serialized Content-Security-Policy header into a map from lowercased directive name to
 * its set of source tokens, then runs a fixed series of checks against that map and reports each
 * finding through one Log4j2 logger. validate calls parseDirectives first, and every later check
 * reads that same map. The checks cover script sources, form-action, the connect-src and frame-src
 * vectors and inline styles, and none of them stops the others. Exfiltration vectors are resolved
 * through their fallback chain and passed to warnAboutWideSources, which reports wildcard and
 * scheme-wide sources.
 */
package com.dravanix.security.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the serialized Content-Security-Policy header against the application's known
 * expectations and emits a log event for each deviation. Pure string parsing, no
 * Spring or runtime types. Validate drives a Log4j2 logger
 * (com.dravanix.security.config.CspValidation).
 *
 * Expected policy: no 'unsafe-inline', 'unsafe-eval', wildcard or scheme-wide script sources,
 * no form submissions to any origin; restricted data-exfiltration vectors. Severity:
 * warn for anything weakening the script/exfiltration boundary, debug for known accepted
 * deviations, error for conformance problems such as a missing policy.
 */
public final class CspPolicyValidator {

    /** Name of the Log4j2 logger that receives the validation logs. */
    public static final String CSP_VALIDATION_LOGGER = "com.dravanix.security.config.CspValidation";

    /**
     * Which of the warn, debug and error events appear depends on the logging configuration for
     * this logger name.
     */
    private static final Logger SECURITY_LOG = LogManager.getLogger(CSP_VALIDATION_LOGGER);

    private static final String DEFAULT_SRC = "default-src";
    private static final String SCRIPT_SRC = "script-src";
    private static final String FORM_ACTION = "form-action";
    /** script-src-elem and script-src-attr do not fall back to default-src. */
    private static final List<String> SPECIFIC_SCRIPT_DIRECTIVES =
            List.of("script-src-elem", "script-src-attr");
    /**
     * Exfiltration-vector directives and their fallback chain, most specific first: the
     * check applies the first entry actually present.
     */
    private static final Map<String, List<String>> EXFILTRATION_DIRECTIVES = Map.of(
            "connect-src", List.of("connect-src", DEFAULT_SRC),
            "frame-src", List.of("frame-src", "child-src", DEFAULT_SRC));
    private static final List<String> SCHEME_SOURCES =
            List.of("https:", "http:", "data:", "blob:", "filesystem:");
    private static final List<String> REMOTE_SCHEME_SOURCES =
            List.of("https:", "http:", "wss:", "ws:");

    /**
     * The class has only static members and is never instantiated.
     */
    private CspPolicyValidator() {}

    /**
     * Validates the given CSP header value and logs each deviation from the expected policy.
     */
    static void validate(String csp) {
        // A null csp throws NullPointerException here. A blank one is logged as an error and stops
        // all further checks.
        if (csp.isBlank()) {
            SECURITY_LOG.error(
                    "CSP is blank - the application is serving no Content-Security-Policy.");
            return;
        }

        // Parsing lowercases everything with Locale.ROOT, so every later contains check is
        // case-insensitive: "'UNSAFE-INLINE'" matches "'unsafe-inline'".
        Map<String, Set<String>> directives = parseDirectives(csp);

        // The source list effectively governing scripts: the specific directive when present,
        // the default-src fallback otherwise. At most one of both applies - specific
        // directives do not fall back to default-src.
        Map<String, Set<String>> scriptSourceLists = new LinkedHashMap<>();
        if (directives.containsKey(SCRIPT_SRC)) {
            scriptSourceLists.put(SCRIPT_SRC, directives.get(SCRIPT_SRC));
        } else if (directives.containsKey(DEFAULT_SRC)) {
            scriptSourceLists.put(DEFAULT_SRC, directives.get(DEFAULT_SRC));
        } else {
            SECURITY_LOG.warn(
                    "CSP restricts no script sources: neither script-src nor default-src is set.");
        }
        // These are added after the main entry, so the LinkedHashMap reports them in that order.
        // Each one is checked as its own list, so "'unsafe-inline'" present in both script-src and
        // script-src-elem produces two warnings.
        SPECIFIC_SCRIPT_DIRECTIVES.stream()
                .filter(directives::containsKey)
                .forEach(directive -> scriptSourceLists.put(directive, directives.get(directive)));

        scriptSourceLists.forEach((directive, sources) -> {
            if (sources.contains("'unsafe-inline'")) {
                SECURITY_LOG.warn("CSP allows inline scripts: {} allows 'unsafe-inline'.", directive);
            }
            if (sources.contains("'unsafe-eval'")) {
                SECURITY_LOG.warn("CSP allows eval(): {} allows 'unsafe-eval'.", directive);
            }
            if (sources.contains("*")) {
                SECURITY_LOG.warn("CSP allows scripts from any origin: {} allows '*'.", directive);
            }
            SCHEME_SOURCES.stream()
                    .filter(sources::contains)
                    .forEach(scheme -> SECURITY_LOG.warn(
                            "CSP allows scripts from any host of a scheme: {} allows '{}'.",
                            directive, scheme));
        });

        // form-action never falls back to default-src, so an absent form-action yields an empty
        // set and no log from these checks.
        Set<String> formActionSources = directives.getOrDefault(FORM_ACTION, Set.of());
        if (formActionSources.contains("*")) {
            SECURITY_LOG.warn(
                    "CSP allows form submissions to any origin: form-action allows '*'.");
        }
        SCHEME_SOURCES.stream()
                .filter(formActionSources::contains)
                .forEach(scheme -> SECURITY_LOG.warn(
                        "CSP allows form submissions to any host of a scheme: form-action allows '{}'.",
                        scheme));

        // Missing connect-src/frame-src falls back along its chain; a wildcard or scheme-wide
        // source in the governing directive opens the vector.
        EXFILTRATION_DIRECTIVES.forEach((vector, fallbackChain) -> fallbackChain.stream()
                .filter(directives::containsKey)
                .findFirst()
                .ifPresent(governingDirective -> warnAboutWideSources(
                        vector, governingDirective, directives.get(governingDirective))));

        // Only an explicit style-src is examined, with no default-src fallback. The finding is
        // logged at debug because it is an accepted deviation.
        if (directives.getOrDefault("style-src", Set.of()).contains("'unsafe-inline'")) {
            SECURITY_LOG.debug(
                    "CSP allows inline styles - expected until runtime style injection is replaced by nonces or hashes.");
        }
    }

    /**
     * For "default-src https:" with neither connect-src nor frame-src set, both vectors resolve to
     * default-src, giving two warnings that name default-src and 'https:'. Map.of gives no fixed
     * iteration order, so the connect and frame warnings may come in either order.
     */
    private static void warnAboutWideSources(String vector, String governingDirective, Set<String> sources) {
        if (sources.contains("*")) {
            SECURITY_LOG.warn("CSP allows {} to any origin: {} allows '*'.", vector, governingDirective);
        }
        // This list adds ws: and wss: for socket connections and leaves out the data:, blob: and
        // filesystem: schemes that the script checks use.
        REMOTE_SCHEME_SOURCES.stream()
                .filter(sources::contains)
                .forEach(scheme -> SECURITY_LOG.warn(
                        "CSP allows {} to any host of a scheme: {} allows '{}'.",
                        vector, governingDirective, scheme));
    }

    /** Parses a serialized policy into a directive to source values map. First occurrence of a directive wins. */
    private static Map<String, Set<String>> parseDirectives(String csp) {
        Map<String, Set<String>> directives = new HashMap<>();
        for (String directive : csp.split(";")) {
            // For "Script-Src 'self' 'UNSAFE-EVAL'" the tokens are ["script-src", "'self'",
            // "'unsafe-eval'"]. The first token is the directive name and the rest are its
            // sources.
            String[] tokens = directive.trim().toLowerCase(Locale.ROOT).split("\\s+");
            // After trim, only an empty segment gives an empty first token, because "".split
            // yields [""].
            if (tokens[0].isEmpty()) {
                continue; // blank segments, e.g. from a trailing ";" or ";;"
            }
            // For a duplicate directive, putIfAbsent keeps the first occurrence. A directive with
            // no sources, such as "form-action", maps to an empty set.
            directives.putIfAbsent(
                    tokens[0],
                    Arrays.stream(tokens, 1, tokens.length).collect(Collectors.toUnmodifiableSet()));
        }
        return directives;
    }
}
