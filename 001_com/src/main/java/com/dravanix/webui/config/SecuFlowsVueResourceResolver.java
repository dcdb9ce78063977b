/*
 * Serves the entry page of the SecuFlows Vue app under /secuflows from the "secuflows" app
 * directory.
 */
package com.dravanix.webui.config;

public class SecuFlowsVueResourceResolver extends VueResourceResolver {

  public SecuFlowsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "secuflows");
  }
}
