/*
 * Builds the OAuth2 authorization service. Authorizations go either to a JDBC-backed table or to
 * memory, depending on a property that defaults to persistent. Either store is wrapped by a
 * recorder that seals a credentials fingerprint into each authorization before it is saved. The
 * JDBC store adds a transaction around writes. Before a row's parameters are written, its user
 * authentication is cut down to the principal and its authorities. One JSON mapper, set up to
 * allow the principal's types, is used for both writing and reading rows.
 */
package com.dravanix.server.oauth2.infrastructure;

import com.dravanix.server.authentication.UserPrincipal;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.jackson.SecurityJacksonModules;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.JdbcOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

/**
 * Stores OAuth2 authorizations in the {@code oauth2_authorization} table, or in memory when
 * {@code dravanix.oauth2.authorization.persistent} is false.
 */
@Configuration(proxyBeanMethods = false)
public class OAuth2AuthorizationPersistenceConfiguration {

	@Bean
	public OAuth2AuthorizationService oauth2AuthorizationService(JdbcOperations jdbcOperations,
	                                                             RegisteredClientRepository registeredClientRepository,
	                                                             PlatformTransactionManager transactionManager,
	                                                             GrantAccountCheck grantAccountCheck,
	                                                             @Value("${dravanix.oauth2.authorization.persistent:true}") boolean persistent) {

		// The recorder wraps the transactional wrapper, so fingerprint sealing and its account
		// lookup happen before, and outside, the JDBC transaction.
		OAuth2AuthorizationService delegate = persistent
				? jdbcStore(jdbcOperations, registeredClientRepository, transactionManager)
				: new InMemoryOAuth2AuthorizationService();
		// Seals the grant's credentials before every save.
		return new CredentialRecordingOAuth2AuthorizationService(delegate, grantAccountCheck);
	}

	private static OAuth2AuthorizationService jdbcStore(JdbcOperations jdbcOperations,
	                                                    RegisteredClientRepository registeredClientRepository,
	                                                    PlatformTransactionManager transactionManager) {
		JsonMapper authorizationMapper = persistenceJsonMapper();
		JdbcOAuth2AuthorizationService delegate = new JdbcOAuth2AuthorizationService(jdbcOperations, registeredClientRepository);
		// The row mapper and parameters mapper share one JsonMapper, so rows are read with the
		// same type setup they were written with.
		delegate.setAuthorizationRowMapper(new JdbcOAuth2AuthorizationService.JsonMapperOAuth2AuthorizationRowMapper(
				registeredClientRepository, authorizationMapper));

		var parametersMapper = new JdbcOAuth2AuthorizationService.JsonMapperOAuth2AuthorizationParametersMapper(authorizationMapper);
		// Login details are removed only on the way into the JDBC row; the in-memory store keeps
		// the whole authorization.
		delegate.setAuthorizationParametersMapper(authorization ->
				parametersMapper.apply(withoutLoginDetails(authorization)));
		return new TransactionalOAuth2AuthorizationService(delegate, new TransactionTemplate(transactionManager));
	}

	/**
	 * The mapper that reads and writes the stored rows.
	 */
	static JsonMapper persistenceJsonMapper() {
		// Uses the class loader of the JDBC authorization service to load the security Jackson
		// modules.
		ClassLoader classLoader = JdbcOAuth2AuthorizationService.class.getClassLoader();
		var principalSerialization = new OAuth2AuthorizationPrincipalSerialization();
		var typeValidator = BasicPolymorphicTypeValidator.builder();
		// The principal serialization adds its own types to the polymorphic type validator before
		// the security modules are built with it. Without this, stored principals could not be
		// read back.
		principalSerialization.configurePolymorphicTypeValidator(typeValidator);

		return JsonMapper.builder()
				.addModules(SecurityJacksonModules.getModules(classLoader, typeValidator))
				.addModule(principalSerialization)
				.build();
	}

	/**
	 * Replaces the stored authentication of a {@link UserPrincipal} with one that holds only the
	 * principal and its authorities, leaving out credentials and login details.
	 */
	static OAuth2Authorization withoutLoginDetails(OAuth2Authorization authorization) {
		if (authorization.getAttribute(Principal.class.getName())
				instanceof Authentication authentication
				&& authentication.getPrincipal() instanceof UserPrincipal principal) {
			// The new token has null credentials and no details copied across, so only the
			// principal and the original authorities are kept.
			return OAuth2Authorization.from(authorization)
					.attribute(Principal.class.getName(), UsernamePasswordAuthenticationToken.authenticated(
							principal, null, authentication.getAuthorities()))
					.build();
		}
		// Authorizations without a user principal are stored as they are.
		return authorization;
	}

	/**
	 * Seals the grant's credentials into each authorization before it is saved.
	 */
	record CredentialRecordingOAuth2AuthorizationService(OAuth2AuthorizationService delegate,
	                                                     GrantAccountCheck grantAccountCheck)
			implements OAuth2AuthorizationService {

		@Override
		public void save(OAuth2Authorization authorization) {
			// The account is looked up only when the grant has no fingerprint yet, because
			// GrantCredentials.record calls the supplier only in that case.
			this.delegate.save(GrantCredentials.record(
					authorization, () -> this.grantAccountCheck.accountOf(authorization)));
		}

		@Override
		public void remove(OAuth2Authorization authorization) {
			this.delegate.remove(authorization);
		}

		@Override
		public OAuth2Authorization findById(String id) {
			// Reads and removals pass straight to the wrapped store without sealing.
			return this.delegate.findById(id);
		}

		@Override
		public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
			return this.delegate.findByToken(token, tokenType);
		}
	}

	/** Runs the JDBC strategy's writes inside a transaction. */
	private record TransactionalOAuth2AuthorizationService(
			OAuth2AuthorizationService delegate,
			TransactionTemplate transactionTemplate) implements OAuth2AuthorizationService {

		@Override
		public void save(OAuth2Authorization authorization) {
			// Saves and removals each run in their own transaction through the template.
			this.transactionTemplate.executeWithoutResult(status -> this.delegate.save(authorization));
		}

		@Override
		public void remove(OAuth2Authorization authorization) {
			this.transactionTemplate.executeWithoutResult(status -> this.delegate.remove(authorization));
		}

		@Override
		public OAuth2Authorization findById(String id) {
			// Lookups run outside the template, with no transaction of their own.
			return this.delegate.findById(id);
		}

		@Override
		public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
			return this.delegate.findByToken(token, tokenType);
		}
	}
}
