/*
 * Builds customizer beans that Spring Boot applies to its servlet web server factory when it
 * creates the embedded server. The multipart limits come from constructor-injected properties and
 * reach the connector through the tomcatCustomizer lambda. Other customizers add URL security
 * constraints, a cookie processor, JAR scan rules and, in development, a document root. Two of the
 * beans are controlled by the properties dravanix.jsp.usePrecompiled and dravanix.dev.readJspFromSource,
 * which can both be active at the same time.
 */
package com.dravanix.server.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Tomcat container tuning, applied programmatically through the Spring Boot
 * {@link org.springframework.boot.web.server.WebServerFactoryCustomizer}s below.
 */
@Configuration(proxyBeanMethods = false)
public class WebServerConfig {

    /**
     * Default for the maximum number of multipart parts. The configured value flows to {@link #tomcatCustomizer}.
     */
    static final int DEFAULT_MAX_PART_COUNT = 500;

    private final int maxPartCount;
    private final int maxPartHeaderSize;

    /**
     * The default is spliced in from the compile-time constant, so the placeholder reads
     * dravanix.tomcat.maxPartCount with fallback 500. The part header size falls back to 512, which
     * Tomcat counts in bytes.
     */
    public WebServerConfig(@Value("${dravanix.tomcat.maxPartCount:" + DEFAULT_MAX_PART_COUNT + "}") int maxPartCount,
                           @Value("${dravanix.tomcat.maxPartHeaderSize:512}") int maxPartHeaderSize) {
        this.maxPartCount = maxPartCount;
        this.maxPartHeaderSize = maxPartHeaderSize;
    }

    /**
     * Marks the connector as secure with scheme {@code https}, limits the multipart part count and part header size,
     * requires a confidential transport for everything but the actuator endpoints and restricts the JAR scanning.
     */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> tomcatCustomizer() {
        // The lambda runs once the factory exists, and it reads the fields then.
        return factory -> {
            factory.addConnectorCustomizers(connector -> {
                // Because the connector itself reports secure, requests arriving on it already
                // satisfy the CONFIDENTIAL constraint below and are not redirected.
                connector.setSecure(true);
                connector.setScheme("https");
                connector.setMaxPartCount(this.maxPartCount);
                connector.setMaxPartHeaderSize(this.maxPartHeaderSize);
            });
            factory.addContextCustomizers(context -> {
                // actuator endpoints: no transport guarantee
                final SecurityConstraint noConstraint = new SecurityConstraint();
                final SecurityCollection unprotectedResources = new SecurityCollection();
                noConstraint.setUserConstraint("NONE");
                unprotectedResources.addPattern("/actuator/*");
                unprotectedResources.addPattern("/actuator");
                noConstraint.addCollection(unprotectedResources);
                context.addConstraint(noConstraint);

                // all other resources: HTTPS only
                final SecurityConstraint httpsConstraint = new SecurityConstraint();
                httpsConstraint.setUserConstraint("CONFIDENTIAL");
                final SecurityCollection allResources = new SecurityCollection();
                allResources.addPattern("/*");
                httpsConstraint.addCollection(allResources);
                context.addConstraint(httpsConstraint);

                // only scan the listed JARs for TLDs and pluggable components
                final StandardJarScanFilter jarScanFilter = new StandardJarScanFilter();
                // With the default turned off, a JAR is scanned for TLDs only if it matches the
                // scan list and not the skip list. For example, dravanix-server-public-*.jar matches
                // dravanix-server*.jar but is still skipped.
                jarScanFilter.setDefaultTldScan(false);
                jarScanFilter.setTldScan("javamelody-core*.jar,spring-security-taglibs-*.jar,jakarta.servlet.jsp.jstl*.jar," +
                        "dravanix-server*.jar,spring-webmvc-*.jar");
                // 'tldSkip' names the JARs that must not be scanned for TLDs
                jarScanFilter.setTldSkip("jakarta.servlet.jsp.jstl-api-*.jar,dravanix-server-public-*.jar,dravanix-server-security-commons-*.jar");
                // The same rule applies to pluggability scanning, so only the Jasper and WebSocket
                // JARs are searched for container initializers and web fragments.
                jarScanFilter.setDefaultPluggabilityScan(false);
                jarScanFilter.setPluggabilityScan("tomcat-embed-jasper*.jar,tomcat-embed-websocket*.jar");
                // The filter is set on this context's JAR scanner.
                context.getJarScanner().setJarScanFilter(jarScanFilter);
            });
        };
    }

    /**
     * Gives the embedded Tomcat a {@link Rfc6265CookieProcessor} that sets {@code SameSite=strict} on the cookies.
     */
    @Bean
    public WebServerFactoryCustomizer<ConfigurableWebServerFactory> webServerFactoryCustomizer() {
        return factory -> {
            // The bean accepts any configurable factory, but only a Tomcat servlet factory is
            // changed; other factories pass through untouched.
            if (factory instanceof TomcatServletWebServerFactory tomcat) {
                tomcat.addContextCustomizers(context -> {
                    final Rfc6265CookieProcessor cookieProcessor = new Rfc6265CookieProcessor();
                    // Cookies marked SameSite=strict are not sent by browsers on requests that
                    // come from other sites.
                    cookieProcessor.setSameSiteCookies("strict");
                    context.setCookieProcessor(cookieProcessor);
                });
            }
        };
    }

    /**
     * Registers the precompiled JSPs unless {@code dravanix.jsp.usePrecompiled} is {@code false}.
     */
    @Bean
    @ConditionalOnProperty(value = "dravanix.jsp.usePrecompiled", havingValue = "true", matchIfMissing = true)
    public PrecompiledJspRegistration precompiledJspRegistration(@Value("${dravanix.dev.readJspFromSource:false}") boolean readJspFromSource) {
        // Because matchIfMissing is true, this bean exists unless the property is set to something
        // other than true. The readJspFromSource flag defaults to false.
        return new PrecompiledJspRegistration(readJspFromSource);
    }

    /**
     * Serves the JSP sources from a custom document root, which has to exist.
     */
    @Bean
    @ConditionalOnProperty(value = "dravanix.dev.readJspFromSource", havingValue = "true")
    public WebServerFactoryCustomizer<ConfigurableWebServerFactory> readJspFromSourceCustomizer(@Value("${server.tomcat.document-root:}") String customDocumentRoot) {
        return factory -> {
            // A blank or missing document-root property leaves the factory's default root
            // unchanged, even when this bean is active.
            if (factory instanceof TomcatServletWebServerFactory tomcat && StringUtils.isNotBlank(customDocumentRoot)) {
                final Path customPath = Path.of(customDocumentRoot);
                // A relative path is resolved against the working directory, which the message
                // prints. Throwing here makes server creation fail instead of starting with a
                // missing root.
                if (!Files.exists(customPath)) {
                    throw new IllegalArgumentException("Custom document root '" + customDocumentRoot + "' does not exist within '" + Path.of("").toAbsolutePath() + "'!");
                }

                tomcat.setDocumentRoot(customPath.toFile());
            }
        };
    }

}
