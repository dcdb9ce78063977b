/*
 * Error body of the REST API. It names the error, explains it in a message and may add metadata
 * for clients to act on. When built from an exception it also carries the incident id under which
 * the server logged the failure, and the request URI.
 */
package com.dravanix.dto.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Unset (null) properties are left out of the JSON.
 */
@Getter
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorREST {

    /**
     * Incident id that ties the response to the server's log lines.
     */
    private String uuid;

    /**
     * Requested URI, without the query string.
     */
    private String uri;

    /**
     * Short name of the error: the exception's simple class name, or an error code.
     */
    @Setter
    private String error;

    @Setter
    private String message;

    @Setter
    private Map<String, Object> metadata;

    /**
     * Takes the error name from the exception's simple class name and the message from the
     * exception's message; uuid and uri may be null.
     */
    public ErrorREST(String uuid, String uri, Exception exception) {
        this.uuid = uuid;
        this.uri = uri;
        this.error = exception.getClass().getSimpleName();
        this.message = exception.getMessage();
    }
}
