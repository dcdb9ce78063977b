/*
 * Serves the entry page of the unified app shell from the "app-shell" app directory: the login
 * and account pages and the secumails routes (and /governance) when the unified front end is on.
 */
package com.dravanix.webui.config;

public class AppShellVueResourceResolver extends VueResourceResolver {

  public AppShellVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "app-shell");
  }
}
