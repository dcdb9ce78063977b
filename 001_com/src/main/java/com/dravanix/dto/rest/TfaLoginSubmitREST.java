/*
 * A submitted login code, with the page to continue to after success.
 */
package com.dravanix.dto.rest;

public record TfaLoginSubmitREST(String code, String continueUrl) {
}
