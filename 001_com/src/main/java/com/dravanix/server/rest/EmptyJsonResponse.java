/*
 * A REST answer with nothing to say, written as the empty JSON object {}.
 */
package com.dravanix.server.rest;

import tools.jackson.databind.annotation.JsonSerialize;

@JsonSerialize
public class EmptyJsonResponse {
}
