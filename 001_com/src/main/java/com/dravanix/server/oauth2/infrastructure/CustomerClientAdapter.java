/*
 * Adapter that keeps customer clients as registered OAuth2 clients, each using client-secret basic
 * authentication and the client-credentials grant. The secret-issued instant is written twice, as
 * the client-id issued-at field and as a client setting, and on reading the setting wins. It also
 * decides which client an access token was issued to, returning a client id only for a token whose
 * subject is also its sole audience.
 */
package com.dravanix.server.oauth2.infrastructure;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.stereotype.Component;

/**
 * Maps the port onto the {@code oauth2_registered_client} table.
 */
@Component
@Log4j2
@AllArgsConstructor
class CustomerClientAdapter implements CustomerClientPort {

	/** Client setting holding the moment the secret was issued. */
	static final String SECRET_ISSUED_AT_SETTING = "settings.dravanix.secret-issued-at";

	private final CustomerClients customerClients;
	private final JwtDecoder jwtDecoder;
	private final PasswordEncoder passwordEncoder;

	public void registerOrReplace(CustomerClient client, String plainSecret) {
		// The secret is encoded before anything is built, and a null result throws before the
		// save.
		String encodedSecret = Objects.requireNonNull(this.passwordEncoder.encode(plainSecret));
		// The builder uses the registration id as the row id, and CustomerClients.save runs in a
		// transaction.
		this.customerClients.save(RegisteredClient.withId(client.registrationId())
				.clientId(client.clientId())
				.clientName(client.name())
				.clientIdIssuedAt(client.secretIssuedAt())
				.clientSecret(encodedSecret)
				.clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
				.authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS)
				.scopes(scopes -> scopes.addAll(client.scopes()))
				.clientSettings(ClientSettings.builder()
						.setting(SECRET_ISSUED_AT_SETTING, client.secretIssuedAt().toString())
						.build())
				.build());
	}

	public Optional<CustomerClient> find(String registrationId) {
		// A missing row gives an empty Optional. Otherwise the issued instant comes from
		// secretIssuedAt, not straight from the row.
		return Optional.ofNullable(this.customerClients.findById(registrationId))
				.map(client -> new CustomerClient(
						client.getId(), client.getClientId(), client.getClientName(),
						client.getScopes(), secretIssuedAt(client)));
	}

	public Optional<String> findClientIdIssuedTo(String accessToken) {
		Jwt jwt;
		try {
			// Any token the decoder rejects leads to an empty result and is not thrown on.
			jwt = this.jwtDecoder.decode(accessToken);
		} catch (JwtException e) {
			return Optional.empty();
		}
		// A token counts as issued to a client only if its subject is also its sole audience.
		String subject = jwt.getSubject();
		// Example: subject c1 with audience [c1] gives c1, but audience [c1, c2] or no audience at
		// all gives empty.
		if (subject == null || subject.isBlank() || !List.of(subject).equals(jwt.getAudience())) {
			return Optional.empty();
		}
		return Optional.of(subject);
	}

	public void remove(String registrationId) {
		this.customerClients.remove(registrationId);
	}

	private static Instant secretIssuedAt(RegisteredClient client) {
		// A setting that is missing or not a String skips the parse and goes straight to the
		// fallback.
		if (client.getClientSettings().getSetting(SECRET_ISSUED_AT_SETTING)
				instanceof String storedIssuedAt) {
			try {
				return Instant.parse(storedIssuedAt);
			} catch (DateTimeParseException e) {
				// A malformed setting is logged and the code falls back, so a client can still be
				// read.
				log.warn("The stored secret issue date of client [{}] is malformed",
						client.getId());
			}
		}
		// The fallback is the client-id issued-at value, which registerOrReplace sets to the same
		// instant.
		return client.getClientIdIssuedAt();
	}

}
