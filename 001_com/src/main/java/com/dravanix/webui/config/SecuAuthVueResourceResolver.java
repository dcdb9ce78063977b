/*
 * Serves the entry page of the SecuAuth Vue app, the login and account pages such as /login and
 * /reset-password, from the "secuauth" app directory.
 */
package com.dravanix.webui.config;

public class SecuAuthVueResourceResolver extends VueResourceResolver {

  public SecuAuthVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "secuauth");
  }
}
