/*
 * Serves the entry page of the apps-and-integrations Vue app under /apps-and-integrations from
 * the "apps-and-integrations" app directory.
 */
package com.dravanix.webui.config;

public class AppsAndIntegrationsVueResourceResolver extends VueResourceResolver {

  public AppsAndIntegrationsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "apps-and-integrations");
  }
}
