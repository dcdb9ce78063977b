/*
 * Serves the entry page of the SecuMails Vue app under /secumails from the "secumails" app
 * directory.
 */
package com.dravanix.webui.config;

public class SecuMailsVueResourceResolver extends VueResourceResolver {

  public SecuMailsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "secumails");
  }
}
