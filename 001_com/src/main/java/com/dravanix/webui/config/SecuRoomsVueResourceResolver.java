/*
 * Serves the entry page of the SecuRooms (data room) Vue app under /securooms from the
 * "securooms" app directory.
 */
package com.dravanix.webui.config;

public class SecuRoomsVueResourceResolver extends VueResourceResolver {

  public SecuRoomsVueResourceResolver(VueBundles vueBundles) {
    super(vueBundles, "securooms");
  }
}
