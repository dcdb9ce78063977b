/*
 * Serves the entry page of the SecuForms Vue app (the secuform portal under /secuform) from the
 * "secuforms" app directory.
 */
package com.dravanix.webui.config;

public class SecuFormsVueResourceResolver extends VueResourceResolver {

  public SecuFormsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "secuforms");
  }
}
