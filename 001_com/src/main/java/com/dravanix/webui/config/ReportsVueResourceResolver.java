/*
 * Serves the entry page of the reports Vue app under /reports from the "reports" app directory.
 */
package com.dravanix.webui.config;

public class ReportsVueResourceResolver extends VueResourceResolver {

  public ReportsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "reports");
  }
}
