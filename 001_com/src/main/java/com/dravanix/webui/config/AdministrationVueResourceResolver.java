/*
 * Serves the entry page of the administration Vue app under /administration from the
 * "administration" app directory.
 */
package com.dravanix.webui.config;

public class AdministrationVueResourceResolver extends VueResourceResolver {

  public AdministrationVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "administration");
  }
}
