/*
 * A REST answer that carries a template's text.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXTemplateWrapper {
}
