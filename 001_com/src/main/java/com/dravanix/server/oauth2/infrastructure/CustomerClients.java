/*
 * Wrapper around the registered-client repository that runs saves and removals in transactions.
 * Reads go straight to the repository. Removal uses plain SQL so that a client's stored
 * authorizations go with it.
 */
package com.dravanix.server.oauth2.infrastructure;

import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Wraps the registered client repository so that its writes run in a transaction.
 */
public final class CustomerClients {

	private static final String DELETE_AUTHORIZATIONS =
			"DELETE FROM oauth2_authorization WHERE registered_client_id = ?";

	private static final String DELETE_CLIENT =
			"DELETE FROM oauth2_registered_client WHERE id = ?";

	private final RegisteredClientRepository delegate;
	private final TransactionOperations transactions;
	private final JdbcOperations jdbcOperations;

	/**
	 * Package-private, so only code in this package can create an instance.
	 */
	CustomerClients(RegisteredClientRepository delegate,
	                TransactionOperations transactions,
	                JdbcOperations jdbcOperations) {
		this.delegate = delegate;
		this.transactions = transactions;
		this.jdbcOperations = jdbcOperations;
	}

	public void save(RegisteredClient registeredClient) {
		this.transactions.executeWithoutResult(status -> this.delegate.save(registeredClient));
	}

	public RegisteredClient findById(String id) {
		return this.delegate.findById(id);
	}

	RegisteredClient findByClientId(String clientId) {
		return this.delegate.findByClientId(clientId);
	}

	/**
	 * Deletes a client and its authorizations in one transaction.
	 */
	public void remove(String id) {
		this.transactions.executeWithoutResult(status -> {
			// Authorizations are deleted before the client so none is left pointing at a removed
			// client id. If the id is unknown, both statements affect zero rows and nothing fails.
			this.jdbcOperations.update(DELETE_AUTHORIZATIONS, id);
			this.jdbcOperations.update(DELETE_CLIENT, id);
		});
	}

}
