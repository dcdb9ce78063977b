/*
 * Answers /apple-app-site-association, the document iOS fetches to learn which apps may open this
 * server's links. No app of the product is configured for universal links, so the bundled document
 * associates no app. Its .json name makes it go out as application/json.
 */
package com.dravanix.webui.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.AbstractResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

public class AppleAppSiteAssociationResourceResolver extends AbstractResourceResolver {

  private static final Resource DOCUMENT = new ClassPathResource("META-INF/apple-app-site-association.json");

  @Override
  protected Resource resolveResourceInternal(@Nullable HttpServletRequest request, String requestPath,
      List<? extends Resource> locations, ResourceResolverChain chain) {
    return DOCUMENT;
  }

  @Override
  protected @Nullable String resolveUrlPathInternal(String resourceUrlPath, List<? extends Resource> locations,
      ResourceResolverChain chain) {
    return chain.resolveUrlPath(resourceUrlPath, locations);
  }
}
