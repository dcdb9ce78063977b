/*
 * Port through which customer clients (client-credentials clients of the embedded authorization
 * server) are registered, read and removed, and through which an access token is traced back to
 * the client it was issued to. CustomerClientAdapter implements it on the registered-client table.
 */
package com.dravanix.server.oauth2.infrastructure;

import java.util.Optional;

public interface CustomerClientPort {

	/**
	 * Stores the client under its registration id with the given secret, replacing a client stored
	 * there before.
	 */
	void registerOrReplace(CustomerClient client, String plainSecret);

	Optional<CustomerClient> find(String registrationId);

	/**
	 * The client id an access token was issued to, or empty when the token is not a valid token of
	 * a client.
	 */
	Optional<String> findClientIdIssuedTo(String accessToken);

	/**
	 * Removes the client and the authorizations issued to it.
	 */
	void remove(String registrationId);
}
