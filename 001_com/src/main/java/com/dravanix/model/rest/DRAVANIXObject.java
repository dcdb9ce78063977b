/*
 * A REST object that names the entity it stands for by its uuid; null for one not stored yet.
 */
package com.dravanix.model.rest;

public interface DRAVANIXObject {

    String getUuid();
}
