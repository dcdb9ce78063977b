/*
 * Builds the servlet filter registrations and related beans that form the outer request pipeline,
 * placing each filter by its order value so that lower numbers run first. Reverse-proxy handling
 * comes first: protocol normalisation, then client address rewriting, then forwarded-header
 * processing. Body limits, cache headers and the request context follow, then the application
 * filter chain proxy, with the login-obligation filter placed last. The four proxy-related filters
 * all read the same "dravanix.reverseproxy.enabled" flag, so they are switched on or off together.
 * GraphQL paths are checked at startup against public and login-exempt areas before the
 * login-obligation filter is built.
 */
package com.dravanix.server.filter.config;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.dataroom.domain.filecontent.application.FileContentMultipartUploadService;
import com.dravanix.security.config.DefaultSecurityConfiguration;
import com.dravanix.server.authentication.ApplicationContextProvider;
import com.dravanix.server.filter.ForwardedProtoNormalizingFilter;
import com.dravanix.server.filter.DravanixFilterChainProxy;
import com.dravanix.server.filter.NonMvcLoginObligationFilter;
import com.dravanix.server.filter.RequestBodyLimitFilter;
import com.dravanix.server.filter.TrustedHopRemoteIpFilter;
import com.dravanix.server.filter.TrustedProxyForwardedHeaderFilter;
import com.dravanix.server.filter.session.AnonymousSessionCreationMetricsFilter;
import com.dravanix.server.intercept.ForceNewPasswordInterceptor;
import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.multipart.resolver.WebServletMultipartResolver;
import com.dravanix.server.util.xss.XssProtector;
import com.dravanix.webui.config.WebUiConfiguration;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.DispatcherType;

import java.util.List;
import java.util.stream.Stream;

import org.apache.catalina.filters.RemoteIpFilter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.PathContainer;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.filter.RelativeRedirectFilter;
import org.springframework.web.filter.RequestContextFilter;
import org.springframework.web.filter.ShallowEtagHeaderFilter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.util.pattern.PathPatternParser;

@Configuration(proxyBeanMethods = false)
public class FilterConfiguration {

    /**
     * Lower values run earlier, and several filters share a slot, so their order relative to each
     * other is not fixed by these constants. The gap between +3 and +51 leaves room to insert
     * filters between body limiting and the request context.
     */
    private static final int FORWARDED_PROTO_NORMALIZER_ORDER = Ordered.HIGHEST_PRECEDENCE;
    private static final int REMOTE_IP_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 1;
    private static final int FORWARDED_HEADER_REMOVAL_ORDER = Ordered.HIGHEST_PRECEDENCE + 2;
    private static final int REQUEST_BODY_LIMIT_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 3;
    private static final int REQUEST_CONTEXT_FILTER_ORDER = Ordered.HIGHEST_PRECEDENCE + 51;
    private static final int DRAVANIX_FILTER_PROXY_ORDER = Ordered.HIGHEST_PRECEDENCE + 52;

    @Bean
    public FilterRegistrationBean<HeaderWriterFilter> legacyHtmlCacheControlFilter() {
        // A single inline writer sets both headers on every matched response, so browsers and
        // intermediaries must not store these pages or download responses.
        var filter = new HeaderWriterFilter(List.of((HeaderWriter) (request, response) -> {
            response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
            response.setHeader(HttpHeaders.PRAGMA, "no-cache");
        }));
        filter.setBeanName("legacyHtmlCacheControlFilter");
        var legacyHtmlCacheControlFilterRegistration =
                new FilterRegistrationBean<HeaderWriterFilter>(filter);
        legacyHtmlCacheControlFilterRegistration.setName("legacyHtmlCacheControlFilter");
        legacyHtmlCacheControlFilterRegistration.addUrlPatterns("*.html", "/api", "/api/", "/download/*");
        // This reuses the body-limit slot rather than having its own constant, so it runs after
        // the proxy filters and before the request context filter.
        legacyHtmlCacheControlFilterRegistration.setOrder(REQUEST_BODY_LIMIT_FILTER_ORDER);
        return legacyHtmlCacheControlFilterRegistration;
    }

    @Bean
    public FilterRegistrationBean<RequestBodyLimitFilter> requestBodyLimitFilter(
        ReleaseFlagResolver releaseFlags) {
        // Mapped to every path with no dispatcher types set, so only the registration default
        // applies, which covers the original REQUEST dispatch.
        var registration = new FilterRegistrationBean<>(new RequestBodyLimitFilter(releaseFlags));
        registration.setName("requestBodyLimitFilter");
        registration.addUrlPatterns("/*");
        registration.setOrder(REQUEST_BODY_LIMIT_FILTER_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<RequestContextFilter> requestContextFilter() {
        var registration = new FilterRegistrationBean<>(new RequestContextFilter());
        registration.setName("requestContextFilter");
        registration.addUrlPatterns("/*");
        // Binding on FORWARD, ASYNC and ERROR as well keeps the current request reachable through
        // RequestContextHolder during error pages and async continuations, not only on the first
        // dispatch.
        registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.ASYNC,
            DispatcherType.ERROR);
        // At +51 this comes just before the chain proxy at +52, so the proxy and everything after
        // it can read the request from the thread-bound context.
        registration.setOrder(REQUEST_CONTEXT_FILTER_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<AnonymousSessionCreationMetricsFilter> anonymousSessionCreationMetricsFilter(
        MeterRegistry meterRegistry) {
        var registration = new FilterRegistrationBean<>(
            new AnonymousSessionCreationMetricsFilter(meterRegistry));
        registration.setName("anonymousSessionCreationMetricsFilter");
        registration.addUrlPatterns("/*");
        // Limited to REQUEST so that forwards, error dispatches and async continuations of the
        // same request are not counted again.
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        registration.setOrder(REQUEST_CONTEXT_FILTER_ORDER);
        return registration;
    }

    /**
     * DravanixFilterChainProxy.
     **/
    @Bean
    FilterRegistrationBean<DravanixFilterChainProxy> dravanixFilterProxy(LoadConfigService loadConfigService,
                                                                   @Qualifier("configManager") IConfigManager configManager,
                                                                   XssProtector xssProtector) {
        // Both settings are read once when the bean is created and handed to the proxy as values,
        // so later changes to these two keys do not reach an already built proxy.
        var encoding = loadConfigService.loadValueString("dravanix.encoding.default");
        var productImprovementEnabled = loadConfigService
            .loadValueBooleanPrimitive("dravanix.productImprovementProgram.enabled");

        var registration = new FilterRegistrationBean<DravanixFilterChainProxy>();
        registration.setName("dravanixFilterChainProxy");
        registration.setFilter(
            new DravanixFilterChainProxy("dravanixFilterProxy", encoding, configManager, loadConfigService, xssProtector,
                productImprovementEnabled));
        registration.addUrlPatterns("/*");
        registration.setOrder(DRAVANIX_FILTER_PROXY_ORDER);
        return registration;
    }

    /**
     * Created eagerly even if lazy bean initialisation is enabled, so the provider is ready before
     * any code asks it for the context.
     */
    @Lazy(false)
    @Bean
    public ApplicationContextProvider applicationContextProvider() {
        return new ApplicationContextProvider();
    }

    /**
     * Spring MVC looks up the multipart resolver by the bean name "multipartResolver", which this
     * method name supplies.
     */
    @Bean
    public MultipartResolver multipartResolver(FileContentMultipartUploadService fileContentMultipartUploadService) {
        return new WebServletMultipartResolver(fileContentMultipartUploadService);
    }

    @Bean
    public NonMvcLoginObligationFilter nonMvcLoginObligationFilter(TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor,
                                                                   ForceNewPasswordInterceptor forceNewPasswordInterceptor,
                                                                   @Value("${spring.graphql.http.path:/graphql}") String graphQlHttpPath,
                                                                   @Value("${spring.graphql.websocket.path:${spring.graphql.http.path:/graphql}}") String graphQlWebSocketPath) {
        // Fail at context startup rather than at request time if GraphQL is configured into an area
        // that is served without a security context or exempt from the login obligation checks.
        validateGraphQlPath(graphQlHttpPath);
        validateGraphQlPath(graphQlWebSocketPath);
        return new NonMvcLoginObligationFilter(tfaLoginCheckingInterceptor, forceNewPasswordInterceptor,
            graphQlHttpPath, graphQlWebSocketPath);
    }

    /**
     * Throws IllegalArgumentException and so aborts startup. A null path would fail at endsWith or
     * parsePath before either check runs.
     */
    private static void validateGraphQlPath(String graphQlPath) {
        var graphQlPaths = List.of(
            PathContainer.parsePath(graphQlPath),
            PathContainer.parsePath(graphQlPath.endsWith("/") ? graphQlPath + "probe" : graphQlPath + "/probe"));
        // Each public pattern is parsed with the default PathPatternParser and tested against both
        // paths, so one match against either path rejects the configuration.
        if (DefaultSecurityConfiguration.pathsWithoutSecurityContext().map(PathPatternParser.defaultInstance::parse)
            .anyMatch(pattern -> graphQlPaths.stream().anyMatch(pattern::matches))) {
            throw new IllegalArgumentException(
                "GraphQL paths must not overlap public resources served without a security context: " + graphQlPath);
        }
        // This is a plain string prefix test, not segment-aware. A hypothetical exempt entry
        // "/api" would reject "/apigraphql" as well as "/api/graphql".
        if (Stream.concat(
                WebUiConfiguration.TFA_LOGIN_CHECKING_IGNORED_RESOURCE_PATHS.stream(),
                WebUiConfiguration.FORCE_NEW_PASSWORD_IGNORED_RESOURCE_PATHS.stream())
            .anyMatch(graphQlPath::startsWith)) {
            throw new IllegalArgumentException(
                "GraphQL paths must not overlap resources exempt from the login obligation checks: " + graphQlPath);
        }
    }

    @Bean
    public FilterRegistrationBean<NonMvcLoginObligationFilter> nonMvcLoginObligationFilterRegistration(
        NonMvcLoginObligationFilter nonMvcLoginObligationFilter) {
        // A plain servlet filter, because the MVC request interceptors only run for
        // DispatcherServlet-dispatched requests. Registered with the lowest precedence.
        var registration = new FilterRegistrationBean<NonMvcLoginObligationFilter>(nonMvcLoginObligationFilter);
        registration.setName("nonMvcLoginObligationFilter");
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(DispatcherType.REQUEST);
        // Running after every other ordered filter means the proxy-adjusted request and the
        // security context set up earlier are already in place when the obligation checks run.
        registration.setOrder(Ordered.LOWEST_PRECEDENCE);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<ForwardedProtoNormalizingFilter> forwardedProtoNormalizingFilter(
        LoadConfigService loadConfigService) {
        // When false, setEnabled(false) makes Spring Boot skip registering the filter, so the
        // filter object is still built but is never installed.
        var reverseProxyEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.reverseproxy.enabled");

        var registration = new FilterRegistrationBean<>(new ForwardedProtoNormalizingFilter());
        registration.setEnabled(reverseProxyEnabled);
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(
            DispatcherType.REQUEST,
            DispatcherType.FORWARD,
            DispatcherType.ASYNC,
            DispatcherType.ERROR);
        // First of all filters, so later proxy handling sees an already normalised protocol
        // header.
        registration.setOrder(FORWARDED_PROTO_NORMALIZER_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter(LoadConfigService loadConfigService) {
        var reverseProxyEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.reverseproxy.enabled");

        var registration = new FilterRegistrationBean<ForwardedHeaderFilter>(new TrustedProxyForwardedHeaderFilter());
        registration.setEnabled(reverseProxyEnabled);
        registration.setDispatcherTypes(
            DispatcherType.REQUEST,
            DispatcherType.FORWARD,
            DispatcherType.ASYNC,
            DispatcherType.ERROR);
        // Comes after the remote IP filter at +1, so that filter still sees the raw forwarded
        // headers before they are processed here.
        registration.setOrder(FORWARDED_HEADER_REMOVAL_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<RemoteIpFilter> remoteIpFilter(LoadConfigService loadConfigService) {
        var trustedProxies = loadConfigService.loadValueString("dravanix.reverseproxy.trusted_proxies");
        var reverseProxyEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.reverseproxy.enabled");

        RemoteIpFilter remoteIpFilter = new TrustedHopRemoteIpFilter();
        // Tomcat treats this value as a regular expression of proxy addresses whose forwarded-for
        // entries are trusted.
        remoteIpFilter.setTrustedProxies(trustedProxies);
        // Setting the host and port header names makes the filter also rewrite the request's
        // server name and port from these headers, in addition to the client address and scheme.
        remoteIpFilter.setHostHeader("X-Forwarded-Host");
        remoteIpFilter.setPortHeader("X-Forwarded-Port");

        var registration = new FilterRegistrationBean<RemoteIpFilter>(remoteIpFilter);
        registration.setEnabled(reverseProxyEnabled);
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(
            DispatcherType.REQUEST,
            DispatcherType.FORWARD,
            DispatcherType.ASYNC,
            DispatcherType.ERROR);
        registration.setOrder(REMOTE_IP_FILTER_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<RelativeRedirectFilter> relativeRedirectFilter(LoadConfigService loadConfigService) {
        var reverseProxyEnabled = loadConfigService.loadValueBooleanPrimitive("dravanix.reverseproxy.enabled");

        var registration = new FilterRegistrationBean<>(new RelativeRedirectFilter());
        registration.setEnabled(reverseProxyEnabled);
        registration.addUrlPatterns("/*");
        registration.setDispatcherTypes(
            DispatcherType.REQUEST,
            DispatcherType.FORWARD,
            DispatcherType.ASYNC,
            DispatcherType.ERROR);
        // Shares the +2 slot with the forwarded header filter. Redirects issued later are sent as
        // relative Location headers, so the browser resolves them against the host it actually
        // used in front of the proxy.
        registration.setOrder(FORWARDED_HEADER_REMOVAL_ORDER);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<ShallowEtagHeaderFilter> shallowEtagHeaderFilter() {
        // Because the ETag is computed from the buffered response body, mapping this only to
        // static web UI resources keeps large or streamed responses out of that buffering. No
        // order is set, so the registration's default order applies.
        var registration = new FilterRegistrationBean<>(new ShallowEtagHeaderFilter());
        registration.addUrlPatterns("/webui/static/resources/*");
        return registration;
    }
}
