/*
 * REST response that carries nothing but an error, serialised as {"error": {...}}. The error sits
 * under the same "error" property where the other REST wrappers put theirs, so clients read a
 * failure the same way from every endpoint.
 */
package com.dravanix.dto.rest.wrapper;

import com.dravanix.dto.rest.ErrorREST;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ErrorRESTWrapper {

    private final ErrorREST error;
}
