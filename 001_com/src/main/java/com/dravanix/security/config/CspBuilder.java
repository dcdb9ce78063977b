/*
 * Collects a Content-Security-Policy string through chained calls on one mutable field, and build
 * returns the result. connect-src is extended if the text contains it and appended as a new
 * directive otherwise. The script, frame, style and image sources only extend a directive already
 * present and leave the policy unchanged when it is absent.
 */
package com.dravanix.security.config;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.lang3.Strings;

public class CspBuilder {

    private String csp;

    public CspBuilder(String baseCsp) {
        this.csp = baseCsp;
    }

    public CspBuilder addConnectSrc(String domain) {
        // Unlike the other add methods, this path does not check whether the domain is already
        // listed, so repeated calls add it again.
        csp = addToDirective(csp, "connect-src", domain);
        return this;
    }

    public CspBuilder addScriptSrc(String source) {
        return addToExistingDirective("script-src", source);
    }

    public CspBuilder addFrameSrc(String source) {
        return addToExistingDirective("frame-src", source);
    }

    public CspBuilder addStyleSrc(String source) {
        return addToExistingDirective("style-src", source);
    }

    public CspBuilder addImgSrc(String source) {
        return addToExistingDirective("img-src", source);
    }

    /**
     * Adds a source to an existing CSP directive (e.g. "script-src", "frame-src").
     * If the directive exists and the source is not already present, appends it.
     * If the directive does not exist, the CSP is returned unchanged.
     */
    private CspBuilder addToExistingDirective(String directive, String source) {
        // The -1 limit keeps trailing empty segments, so "a; b;" splits into "a", " b" and "" and
        // joins back with its final semicolon intact.
        String[] parts = csp.split(";", -1);
        IntStream.range(0, parts.length)
                .filter(i -> directive.equalsIgnoreCase(parts[i].trim().split("\\s+")[0]))
                .findFirst()
                .ifPresent(idx -> {
                    String[] tokens = parts[idx].trim().split("\\s+");
                    // The duplicate check compares whole tokens case-sensitively, so a source
                    // differing only in case is still appended.
                    if (!Arrays.asList(tokens).contains(source)) {
                        // Trailing spaces are stripped first so exactly one space separates the
                        // new source from the last one.
                        parts[idx] = parts[idx].stripTrailing() + " " + source;
                    }
                });
        csp = String.join(";", parts);
        return this;
    }

    public String build() {
        return csp;
    }

    private String addToDirective(String csp, String directive, String value) {
        // This is a plain substring test; if the directive is present but has no values, the regex
        // finds nothing and the policy comes back unchanged.
        if (csp.contains(directive)) {
            // The capture spans the directive name, its whitespace and its values up to the next
            // semicolon, and the value is placed right after them.
            return csp.replaceFirst("(" + directive + "\\s+[^;]+)", "$1 " + value);
        } else {
            return CspBuilder.appendDirective(csp, directive + " " + value);
        }
    }

    static String appendDirective(String csp, String directive) {
        // Trailing whitespace is stripped and a semicolon added only if missing, so "default-src
        // 'self'" plus "connect-src x" gives "default-src 'self'; connect-src x" with no semicolon
        // after the new directive.
        return Strings.CS.appendIfMissing(csp.stripTrailing(), ";") + " " + directive;
    }
}
