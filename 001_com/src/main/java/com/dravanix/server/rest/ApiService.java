/*
 * Common base of the REST API services under /api/2. It marks a controller as part of the REST
 * API and is the place for what all of them share; each subclass declares its own mappings,
 * security rules and response handling.
 */
package com.dravanix.server.rest;

public abstract class ApiService {
}
