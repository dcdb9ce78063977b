package com.dravanix.server.security;

import com.dravanix.security.config.SecurityHeadersConfigurer.CspModifier;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * The header sets a security filter chain can be given: the configured CSP and permissions policy,
 * as they are or rewritten for the kind of page the chain serves.
 */
public interface SecurityHeadersPort {

    void configureStandardHeaders(HttpSecurity http);

    void configureHeadersWithoutFormAction(HttpSecurity http) throws Exception;

    void configureHeadersWithCustomCsp(HttpSecurity http, CspModifier cspModifier) throws Exception;

    void configureHeadersWithDynamicCsp(HttpSecurity http) throws Exception;

    void configureHeadersWithDynamicCspWithoutUnsafeInline(HttpSecurity http) throws Exception;

    void configureHeadersWithDynamicCspWithoutInlineScripts(HttpSecurity http) throws Exception;

    void configureHeadersWithoutUnsafeInline(HttpSecurity http) throws Exception;

    void configureHeadersForEmbeddableStaticResources(HttpSecurity http);

    void configureHeadersWithoutInlineScripts(HttpSecurity http) throws Exception;

    void configureHeadersWithRelaxedFramingWithoutInlineScripts(HttpSecurity http) throws Exception;

    void applySecurityHeaders(HttpSecurity http, String contentSecurityPolicy, String permissionPolicy);
}
