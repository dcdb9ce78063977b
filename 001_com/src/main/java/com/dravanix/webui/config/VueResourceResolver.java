/*
 * Base of the resolvers that serve the Vue apps. Every path under an app's resource handler is a
 * route of that single-page app, so each one is answered with the app's entry page, filled with
 * the configuration by VueEntryPageResource. The app's scripts and styles come through /webjars.
 * A subclass only names its app directory.
 */
package com.dravanix.webui.config;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.AbstractResourceResolver;
import org.springframework.web.servlet.resource.ResourceResolverChain;

public abstract class VueResourceResolver extends AbstractResourceResolver {

  private final VueBundles vueBundles;
  private final String app;

  protected VueResourceResolver(VueBundles vueBundles, String app) {
    this.vueBundles = vueBundles;
    this.app = app;
  }

  @Override
  protected Resource resolveResourceInternal(@Nullable HttpServletRequest request, String requestPath,
      List<? extends Resource> locations, ResourceResolverChain chain) {
    return vueBundles.entryPage(app);
  }

  @Override
  protected @Nullable String resolveUrlPathInternal(String resourceUrlPath, List<? extends Resource> locations,
      ResourceResolverChain chain) {
    return chain.resolveUrlPath(resourceUrlPath, locations);
  }
}
