/*
 * Answer to a correct login code: the server-relative path to go to.
 */
package com.dravanix.dto.rest;

public record TfaLoginSubmitResponseREST(String redirectUrl) {
}
