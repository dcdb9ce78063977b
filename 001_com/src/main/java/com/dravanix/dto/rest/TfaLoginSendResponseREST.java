/*
 * Answer to sending a login code: the number of codes sent so far and whether the limit is reached.
 */
package com.dravanix.dto.rest;

public record TfaLoginSendResponseREST(int sentCount, boolean maxReached) {
}
