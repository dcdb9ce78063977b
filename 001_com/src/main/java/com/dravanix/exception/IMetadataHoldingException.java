/*
 * An exception that carries figures for the client, such as the limit it exceeded; the REST
 * error body shows them as its metadata.
 */
package com.dravanix.exception;

import java.util.Map;

public interface IMetadataHoldingException {

    Map<String, Object> getMetadata();
}
