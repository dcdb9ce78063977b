/*
 * Sets up the HTTP security response headers for Spring Security filter chains from two configured
 * values: the Content Security Policy (CSP) and the permissions policy. Each configure entry point
 * loads the base CSP and rewrites it with a CspModifier. A modifier may drop form-action, drop
 * 'unsafe-inline' everywhere or only from script-src, relax frame-ancestors, or add the origins
 * derived from the PIP and Product Help settings. The result goes through applySecurityHeaders,
 * which validates it and hands it to configureAllHeaders, where the header set is defined. The
 * only state is the config service, so settings are read each time a chain is configured, not per
 * request.
 */
package com.dravanix.security.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.security.SecurityHeadersPort;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.web.header.writers.CrossOriginResourcePolicyHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.StaticHeadersWriter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.stereotype.Service;

/**
 * Service providing security header configurations for the application.
 * It configures various security headers
 * including Content Security Policy, X-Frame-Options, and others.
 */
@Log4j2
@Service
@SuppressWarnings("java:S2386")
@AllArgsConstructor
public class SecurityHeadersConfigurer implements SecurityHeadersPort {

    /** Hosts whose PIP URL may be added to the CSP connect-src. */
    public static final Set<String> PIP_URL_WHITELIST = Set.of(
        "cdn.vendor.example",
        "pip-e2e-tests.vendor.example",
        "api.eu.amplitude.com"
    );

    /** Only hosts in this domain may be trusted for Product Help scripts. */
    static final String PRODUCT_HELP_SCRIPT_DOMAIN = "vendor.example";
    /** Webviewer page path that receives the CSP in {@link #configureHeadersForEmbeddableStaticResources}. */
    static final String THIRD_PARTY_VIEWER_PATH = "/webjars/webviewer/**";

    /**
     * Used as the prefix of every origin toOrigin returns and of the Product Help endpoint.
     * toWebSocketOrigin cuts off exactly this many characters, so its input must start with it.
     */
    private static final String HTTPS_SCHEME = "https://";

    /** Characters allowed in the host of a configured origin. */
    private static final Pattern ORIGIN_HOST = Pattern.compile("[A-Za-z0-9.-]+");

    /** The {@code 'unsafe-inline'} keyword and the whitespace in front of it, e.g. ' &#39;unsafe-inline&#39;'. */
    private static final Pattern UNSAFE_INLINE_TOKEN = Pattern.compile("\\s*'unsafe-inline'");

    /** Matches {@code script-src} as well as {@code script-src-elem} and {@code script-src-attr}. */
    private static final Pattern SCRIPT_SRC_DIRECTIVE =
        Pattern.compile("^\\s*script-src(?:-elem|-attr)?\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Matched case-insensitively against the first word of each directive only, so a source value
     * that happens to contain this text is never removed.
     */
    private static final String FORM_ACTION = "form-action";

    /**
     * Single source of all settings; no method caches a value, so each call sees the current
     * configuration.
     */
    private final LoadConfigService loadConfigService;

    /**
     * Configures standard security headers including CSP, HSTS, X-Frame-Options, and others.
     *
     * @param http The HttpSecurity object to configure
     */
    @Override
    public void configureStandardHeaders(HttpSecurity http) {
        // Both values are written exactly as loaded, with no modifier applied.
        applySecurityHeaders(http,
            loadConfigService.loadValueString("dravanix.header.content.security.policy"),
            loadConfigService.loadValueString("dravanix.header.permission.policy")
        );
    }

    /**
     * Used for pages whose forms must post to other origins.
     */
    @Override
    public void configureHeadersWithoutFormAction(HttpSecurity http) throws Exception {
        // For example, "default-src 'self'; form-action 'self'" becomes "default-src 'self'".
        configureHeadersWithCustomCsp(http, this::stripFormAction);
    }

    /**
     * Configures security headers with a custom Content Security Policy.
     *
     * @param http The HttpSecurity object to configure
     * @param cspModifier Function to modify the base CSP
     */
    @Override
    @SuppressWarnings("unused")
    public void configureHeadersWithCustomCsp(HttpSecurity http, CspModifier cspModifier) throws Exception {
        String baseCsp = loadConfigService.loadValueString("dravanix.header.content.security.policy");
        String permissionPolicy = loadConfigService.loadValueString("dravanix.header.permission.policy");
        // The modifier receives the raw configured CSP, and its output is what gets validated and
        // written; the permissions policy is never modified.
        String modifiedCsp = cspModifier.modify(baseCsp);

        log.debug("Applying security headers with modified CSP : {}", modifiedCsp);
        // Funnels every custom variant into the one place that defines the header set.
        applySecurityHeaders(http, modifiedCsp, permissionPolicy);
    }

    /**
     * Configures security headers with dynamic CSP that allows embedding PIP URL and Product Help script hosts.
     * This is useful for pages that need to integrate with PIP or Product Help.
     * Falls back to the standard headers if no URL passes validation.
     *
     * @param http The HttpSecurity object to configure
     */
    @Override
    public void configureHeadersWithDynamicCsp(HttpSecurity http) throws Exception {
        // Both settings are read and checked anew on every call; each is empty when missing,
        // malformed, not https or, for PIP, not whitelisted.
        Optional<String> pipUrl = buildPipUrl();
        Optional<String> productHelpUrl = buildProductHelpUrl();

        // When neither setting yields an origin, the configured CSP is used as is and no
        // CspBuilder is created.
        if (pipUrl.isEmpty() && productHelpUrl.isEmpty()) {
            // No dynamic URLs needed, use standard CSP
            configureStandardHeaders(http);
        } else {
            // The Optionals are captured by the lambda, so the origins checked here are the ones
            // added.
            configureHeadersWithCustomCsp(http, csp -> addDynamicOrigins(csp, pipUrl, productHelpUrl));
        }
    }

    /**
     * Same origin handling as configureHeadersWithDynamicCsp, but 'unsafe-inline' is removed from
     * every directive afterwards.
     */
    @Override
    public void configureHeadersWithDynamicCspWithoutUnsafeInline(HttpSecurity http) throws Exception {
        Optional<String> pipUrl = buildPipUrl();
        Optional<String> productHelpUrl = buildProductHelpUrl();

        // This fallback reloads the CSP itself and only strips 'unsafe-inline', keeping the two
        // branches consistent.
        if (pipUrl.isEmpty() && productHelpUrl.isEmpty()) {
            // No dynamic URLs needed, use standard CSP minus 'unsafe-inline'
            configureHeadersWithoutUnsafeInline(http);
        } else {
            // Origins are added first and then the whole policy is stripped.
            configureHeadersWithCustomCsp(http, csp -> stripUnsafeInline(addDynamicOrigins(csp, pipUrl, productHelpUrl)));
        }
    }

    @Override
    public void configureHeadersWithDynamicCspWithoutInlineScripts(HttpSecurity http) throws Exception {
        // The modifier is built here, so the PIP and Product Help settings are read once while the
        // chain is configured.
        configureHeadersWithCustomCsp(http, dynamicCspWithoutInlineScripts());
    }

    /**
     * Builds the CSP modifier that adds the PIP and Product Help origins, if there are any, and drops
     * {@code 'unsafe-inline'} from the {@code script-src} directives.
     */
    private CspModifier dynamicCspWithoutInlineScripts() {
        Optional<String> pipUrl = buildPipUrl();
        Optional<String> productHelpUrl = buildProductHelpUrl();

        // Without dynamic origins the modifier only cleans the script directives.
        if (pipUrl.isEmpty() && productHelpUrl.isEmpty()) {
            return this::stripUnsafeInlineFromScriptSrc;
        }
        // Same order as the unsafe-inline variant: add origins, then strip, but here only from
        // script-src.
        return csp -> stripUnsafeInlineFromScriptSrc(addDynamicOrigins(csp, pipUrl, productHelpUrl));
    }

    @Override
    public void configureHeadersWithoutUnsafeInline(HttpSecurity http) throws Exception {
        // Removes the keyword from all directives, including style-src, unlike
        // configureHeadersWithoutInlineScripts.
        configureHeadersWithCustomCsp(http, this::stripUnsafeInline);
    }

    /**
     * Configures headers for static resources that other origins may embed: the Cross-Origin-Resource-Policy is
     * cross-origin, cache control is disabled, and the CSP is only written by a
     * {@link DocumentResponseCspHeaderWriter} for {@link #THIRD_PARTY_VIEWER_PATH}.
     */
    @Override
    public void configureHeadersForEmbeddableStaticResources(HttpSecurity http) {
        // Read once at configuration time and shared by every response of this chain.
        String permissionPolicy = loadConfigService.loadValueString("dravanix.header.permission.policy");
        // Computed once while the chain is configured.
        String embeddableCsp = dynamicCspWithoutInlineScripts().modify(
            loadConfigService.loadValueString("dravanix.header.content.security.policy")
        );
        // The default matcher matches the pattern against the request path, so only responses
        // under the viewer's webjar path carry the CSP.
        var thirdPartyViewer = PathPatternRequestMatcher.withDefaults().matcher(THIRD_PARTY_VIEWER_PATH);
        http.headers(headers -> {
            // A null CSP makes configureAllHeaders skip the general CSP header; the policy
            // computed above reaches only the viewer path through the writer added next.
            configureAllHeaders(headers, null, permissionPolicy);
            // These calls run after configureAllHeaders and overwrite its settings: the
            // Cross-Origin-Resource-Policy goes from same-site to cross-origin, and the
            // cache-control header enabled there is removed.
            headers
                .addHeaderWriter(new DocumentResponseCspHeaderWriter(thirdPartyViewer, embeddableCsp))
                .crossOriginResourcePolicy(config -> config.policy(CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.CROSS_ORIGIN))
                .cacheControl(HeadersConfigurer.CacheControlConfig::disable);
        });
    }

    @Override
    public void configureHeadersWithoutInlineScripts(HttpSecurity http) throws Exception {
        // Keeps 'unsafe-inline' in style-src and other directives while forbidding inline scripts.
        configureHeadersWithCustomCsp(http, this::stripUnsafeInlineFromScriptSrc);
    }

    /**
     * Both origins come from toOrigin, so they are lowercase https origins with an optional port
     * and no path.
     */
    private String addDynamicOrigins(String baseCsp, Optional<String> pipUrl, Optional<String> productHelpUrl) {
        var builder = new CspBuilder(baseCsp);
        pipUrl.ifPresent(origin -> {
            log.debug("Adding PIP URL to CSP connect-src: {}", origin);
            // PIP only needs fetch/XHR access, so it is added to connect-src and nowhere else.
            builder.addConnectSrc(origin);
        });
        productHelpUrl.ifPresent(origin -> {
            log.debug("Adding Product Help URL to CSP connect-src: {}", origin);
            builder.addConnectSrc(origin).addConnectSrc(toWebSocketOrigin(origin));
            builder.addFrameSrc(origin);
        });
        // Script, style and image sources get a second host check, so an untrusted Product Help
        // host may be fetched from and framed but cannot supply code or styles.
        productHelpUrl.filter(this::isProductHelpScriptOrigin).ifPresent(origin ->
            builder.addScriptSrc(origin).addStyleSrc(origin).addImgSrc(origin)
        );
        return builder.build();
    }

    private static String toWebSocketOrigin(String httpsOrigin) {
        return "wss://" + httpsOrigin.substring(HTTPS_SCHEME.length());
    }

    /**
     * Trusts scripts only from hosts in {@link #PRODUCT_HELP_SCRIPT_DOMAIN}. Other Product Help origins are still
     * added to {@code connect-src} and {@code frame-src} above.
     */
    private boolean isProductHelpScriptOrigin(String origin) {
        // The origin is already normalized, so its host is lowercase and free of ports and paths
        // before the domain comparison.
        String host = URI.create(origin).getHost();
        // The suffix test requires a leading dot, so "docs.vendor.example" is accepted but
        // "xvendor.example" is not.
        if (host == null || (!host.equals(PRODUCT_HELP_SCRIPT_DOMAIN)
            && !host.endsWith("." + PRODUCT_HELP_SCRIPT_DOMAIN))
        ) {
            // Returning false only drops the script, style and image additions; connect-src and
            // frame-src keep the origin.
            log.warn("Product Help host is outside {}, not adding it to CSP script-src", PRODUCT_HELP_SCRIPT_DOMAIN);
            return false;
        }
        return true;
    }

    /** Drops the {@link #FORM_ACTION} directive so a page may submit its forms to other origins. */
    private String stripFormAction(String csp) {
        // The -1 limit keeps trailing empty pieces, so a trailing ';' survives the rejoin. An
        // empty piece has "" as its first word and is kept.
        return Arrays.stream(csp.split(";", -1))
            .filter(directive -> !FORM_ACTION.equalsIgnoreCase(directive.trim().split("\\s+")[0]))
            .collect(Collectors.joining(";"));
    }

    private String stripUnsafeInline(String csp) {
        // Applies to every directive, e.g. "script-src 'self' 'unsafe-inline'; style-src
        // 'unsafe-inline'" becomes "script-src 'self'; style-src".
        return UNSAFE_INLINE_TOKEN.matcher(csp).replaceAll("");
    }

    /** Drops {@code 'unsafe-inline'} only from the {@code script-src} directives, not from style-src, img-src or others. */
    private String stripUnsafeInlineFromScriptSrc(String csp) {
        // Splitting on ';' with -1 keeps the directive order and a trailing separator intact when
        // rejoined.
        String[] directives = csp.split(";", -1);
        for (int i = 0; i < directives.length; i++) {
            // The pattern is anchored to the start of the directive after whitespace, so only the
            // directive name is tested, not a source value.
            if (SCRIPT_SRC_DIRECTIVE.matcher(directives[i]).find()) {
                // For example "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src
                // 'unsafe-inline'" becomes "default-src 'self'; script-src 'self'; style-src
                // 'unsafe-inline'".
                directives[i] = UNSAFE_INLINE_TOKEN.matcher(directives[i]).replaceAll("");
            }
        }
        return String.join(";", directives);
    }

    /**
     * Configures security headers with relaxed frame-ancestors to allow embedding the application in an iframe,
     * and without {@code 'unsafe-inline'} in {@code script-src}.
     * Used for public pages like SecuForms.
     *
     * When {@code dravanix.secuforms.allow.origin} is configured with specific origins,
     * frame-ancestors is set to those origins only.
     * When not configured, frame-ancestors defaults to wildcard.
     *
     * @param http The HttpSecurity object to configure
     */
    @Override
    public void configureHeadersWithRelaxedFramingWithoutInlineScripts(HttpSecurity http) throws Exception {
        // Resolved once outside the modifier, so the origins are read and logged a single time per
        // chain.
        String frameAncestors = resolveSecuFormsFrameAncestors();
        configureHeadersWithCustomCsp(http,
            csp -> stripUnsafeInlineFromScriptSrc(relaxFrameAncestors(csp, frameAncestors)));
    }

    private String resolveSecuFormsFrameAncestors() {
        log.info("Applying security headers with relaxed frame-ancestors (allows embedding)");
        // May yield null or an empty array when nothing is configured;
        // buildSecuFormsFrameAncestors maps both to "*".
        String[] allowedOrigins = loadConfigService.loadValueStringArray("dravanix.secuforms.allow.origin");
        String frameAncestors = buildSecuFormsFrameAncestors(allowedOrigins);
        // A configuration containing just "*" also lands in the wildcard branch.
        if (!"*".equals(frameAncestors)) {
            log.info("Restricting SecuForms frame-ancestors to configured origins: {}", frameAncestors);
        } else {
            log.debug("No SecuForms allowed origins configured, using frame-ancestors *");
        }
        return frameAncestors;
    }

    private String relaxFrameAncestors(String csp, String frameAncestors) {
        if (csp.contains("frame-ancestors 'self'")) {
            return csp.replace("frame-ancestors 'self'", "frame-ancestors " + frameAncestors);
        } else if (!csp.contains("frame-ancestors")) {
            return CspBuilder.appendDirective(csp, "frame-ancestors " + frameAncestors);
        }
        return csp;
    }

    /**
     * Builds the frame-ancestors value for SecuForms from the configured allowed origins.
     * When configured origins exist, returns them separated by spaces, e.g. "https://origin1 https://origin2".
     * When empty or null, returns wildcard "*".
     *
     * @param allowedOrigins The configured allowed origins, may be null
     * @return The frame-ancestors directive value
     */
    String buildSecuFormsFrameAncestors(String[] allowedOrigins) {
        if (allowedOrigins != null && allowedOrigins.length > 0) {
            // The origins are joined as configured, with no trimming or reformatting.
            return String.join(" ", allowedOrigins);
        }
        return "*";
    }

    /**
     * Applies the given security headers to the http security configuration.
     * Single source of truth for which headers are set and how.
     *
     * @param http The HttpSecurity object to configure
     * @param contentSecurityPolicy The CSP directive string, may be null to skip CSP
     * @param permissionPolicy The Permissions Policy directive string
     */
    @Override
    public void applySecurityHeaders(HttpSecurity http, String contentSecurityPolicy, String permissionPolicy) {
        // Every CSP passed to this method, whether loaded as is or rewritten by a modifier, goes
        // through CspPolicyValidator before any header is registered.
        CspPolicyValidator.validate(contentSecurityPolicy);

        http.headers(headers -> configureAllHeaders(headers, contentSecurityPolicy, permissionPolicy));
    }

    /**
     * Configures all security headers once for the various setups.
     *
     * @param headers The HeadersConfigurer to configure
     * @param contentSecurityPolicy The CSP directive string, may be null to skip CSP
     * @param permissionPolicy The Permissions Policy directive string
     */
    void configureAllHeaders(HeadersConfigurer<HttpSecurity> headers, String contentSecurityPolicy, String permissionPolicy) {
        // defaultsDisabled must come first: it switches off the content-type-options,
        // cache-control, HSTS and frame-options writers, so calling it after those settings would
        // undo them.
        headers
            .defaultsDisabled()
            .cacheControl(Customizer.withDefaults())
            .addHeaderWriter(new StaticHeadersWriter("X-Robots-Tag", "none, noai, noimageai")) // Disable indexing by search engines and AI
            .frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin);

        // Null is used by the embeddable resources chain, which writes its CSP only for the viewer
        // path.
        if (contentSecurityPolicy != null) {
            headers.contentSecurityPolicy(csp -> csp.policyDirectives(contentSecurityPolicy));
        }

        // 730 days gives a max-age of 63,072,000 seconds, applied to subdomains as well and marked
        // for preload.
        headers
            .httpStrictTransportSecurity(hsts ->
                                             hsts
                                                 .includeSubDomains(true)
                                                 .preload(true)
                                                 .maxAgeInSeconds(TimeUnit.DAYS.toSeconds(730))
            )
            .referrerPolicy(referrer -> referrer.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.SAME_ORIGIN))
            .crossOriginResourcePolicy(corp -> corp.policy(CrossOriginResourcePolicyHeaderWriter.CrossOriginResourcePolicy.SAME_SITE))
            .permissionsPolicyHeader(pp -> pp.policy(permissionPolicy))
            .contentTypeOptions(Customizer.withDefaults())
        ;
    }

    /**
     * Build PIP URL for CSP; only whitelisted hosts are added to connect-src.
     * If URL is invalid, null, or not whitelisted, we return empty Optional.
     *
     * @return The PIP URL as Optional, empty if not configured or invalid
     */
    protected Optional<String> buildPipUrl() {
        // Exactly one configured URL; its origin goes to connect-src only after both the whitelist
        // and toOrigin accept it.
        String pipUrlSetting = loadConfigService.loadValueString("dravanix.amplitude.server.url");
        try {
            URL url = new URL(pipUrlSetting);
            // The exact host must be in the set; subdomains of a listed host do not match.
            if (PIP_URL_WHITELIST.contains(url.getHost())) {
                var origin = toOrigin(url, "PIP");
                log.debug("PIP URL validated and whitelisted: {}", origin);
                return origin;
            } else {
                log.warn("PIP URL not in whitelist, ignoring: {}", url.getHost());
                return Optional.empty();
            }
        } catch (MalformedURLException e) {
            // A malformed value disables the PIP origin instead of failing the chain setup.
            log.error("Malformed URL encountered for PIP URL: {}", pipUrlSetting, e);
            return Optional.empty();
        }
    }

    /**
     * Build Product Help URL for CSP (connect-src, frame-src and, for trusted hosts, script-src).
     * Validates that the endpoint is not blank and is a valid URL.
     *
     * @return The Product Help URL as Optional, empty if not configured or invalid
     */
    protected Optional<String> buildProductHelpUrl() {
        // The endpoint is configured without a scheme; https is prefixed below.
        String productHelpEndpoint = loadConfigService.loadValueString("dravanix.productHelp.config.endpoint");
        if (productHelpEndpoint.isBlank()) {
            log.debug("Product Help config endpoint is blank, skipping");
            return Optional.empty();
        }

        try {
            var url = new URL(HTTPS_SCHEME + productHelpEndpoint);
            var origin = toOrigin(url, "Product Help");
            log.debug("Product Help URL validated: {}", origin);
            return origin;
        } catch (MalformedURLException e) {
            // As with PIP, a bad value is logged and skipped so the standard or stripped CSP is
            // used.
            log.error("Malformed URL encountered for Product Help URL: {}", productHelpEndpoint, e);
            return Optional.empty();
        }
    }

    /** Reduces a configured URL to its origin (scheme, host, port). */
    private static Optional<String> toOrigin(URL url, String setting) {
        String host = url.getHost();
        // The host pattern rejects an empty host and anything with brackets, spaces or other
        // characters that could break out of a CSP source expression.
        if (!"https".equals(url.getProtocol())
            || !ORIGIN_HOST.matcher(host).matches()
        ) {
            log.warn("{} URL is ignored: it needs an https scheme and a host of letters, digits, dots and hyphens", setting);
            return Optional.empty();
        }
        // getPort is -1 when no port is written; an explicit port, even 443, is kept, and path,
        // query and fragment are dropped.
        String port = url.getPort() == -1 ? "" : ":" + url.getPort();
        // Locale.ROOT keeps lowercasing independent of the default locale, so the comparison in
        // isProductHelpScriptOrigin works on a stable host.
        return Optional.of(HTTPS_SCHEME + host.toLowerCase(Locale.ROOT) + port);
    }

    /**
     * Gets the current CSP from configuration.
     *
     * @return The current CSP string
     */
    public String getCurrentCsp() {
        // Returns the configured value, not the one modified for any chain.
        return loadConfigService.loadValueString("dravanix.header.content.security.policy");
    }

    /**
     * Gets the current Permissions Policy from configuration.
     *
     * @return The current Permissions Policy string
     */
    public String getCurrentPermissionsPolicy() {
        return loadConfigService.loadValueString("dravanix.header.permission.policy");
    }

    /**
     * Takes the configured CSP and returns the policy to validate and send; supplied as a lambda
     * or method reference by the configure methods.
     */
    @FunctionalInterface
    public interface CspModifier {
        String modify(String csp);
    }

}
