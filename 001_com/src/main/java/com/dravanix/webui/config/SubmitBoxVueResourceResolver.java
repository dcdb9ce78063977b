/*
 * Serves the entry page of the SubmitBox Vue app under /submit from the "submitbox" app
 * directory.
 */
package com.dravanix.webui.config;

public class SubmitBoxVueResourceResolver extends VueResourceResolver {

  public SubmitBoxVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "submitbox");
  }
}
