/*
 * Turns a login request into an unauthenticated username-password token, preferring the Basic
 * header and reading the body only as a fallback. Both paths reject identifiers the identifier
 * policy reports as too long. The resolved identifier is stored as a request attribute for later
 * stages. Returning null means no credentials were offered; throwing BadCredentialsException
 * rejects the attempt.
 */
package com.dravanix.server.authentication.converter;

import com.dravanix.server.authentication.AuthenticationIdentifierPolicy;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpMethod;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.security.web.authentication.www.BasicAuthenticationConverter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.exc.StreamConstraintsException;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Resolves login credentials either from an HTTP Basic authorization header or
 * from a JSON body on {@code POST /api/2/auth}.
 * <p>
 * The JSON body is parsed only when no Basic header is present and the request uses a JSON-compatible media type.
 * Size-limit violations are converted to opaque bad credentials, while ordinary malformed JSON yields no
 * authentication.
 * </p>
 */
@Log4j2
public class HeaderOrJsonBodyAuthenticationConverter implements AuthenticationConverter {

	/**
	 * Maximum accepted length, in characters, of any JSON string value.
	 */
	private static final int MAX_JSON_STRING_LENGTH = 4 * 1024;
	/**
	 * Every size rejection uses this one message, so a caller cannot tell an oversized identifier
	 * from an oversized JSON string.
	 */
	private static final String INVALID_CREDENTIALS = "Invalid authentication credentials";

	/**
	 * Request attribute carrying the identifier of the current login attempt,
	 * resolved by this converter. Empty when no identifier was supplied.
	 */
	public static final String RESOLVED_USERNAME_ATTRIBUTE =
			"com.dravanix.server.authentication.resolvedUsername";

	/**
	 * A string longer than 4096 characters fails parsing with StreamConstraintsException. Unknown
	 * fields are ignored, so extra body properties do not cause a parse error; one mapper serves
	 * all requests.
	 */
	private static final JsonMapper JSON_MAPPER = JsonMapper.builder(JsonFactory.builder()
			.streamReadConstraints(StreamReadConstraints.builder()
					.maxStringLength(MAX_JSON_STRING_LENGTH)
					.build())
			.build())
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.build();

	private final BasicAuthenticationConverter headerConverter;
	private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource;
	private final RequestMatcher jsonBodyLoginMatcher =
			PathPatternRequestMatcher.withDefaults().matcher(HttpMethod.POST, "/api/2/auth");

	public HeaderOrJsonBodyAuthenticationConverter(AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource) {
		this.authenticationDetailsSource = authenticationDetailsSource;
		this.headerConverter = new BasicAuthenticationConverter(authenticationDetailsSource);
	}

	@Override
	public Authentication convert(HttpServletRequest request) {
		// Reset first, so any early return or exception leaves an empty identifier rather than a
		// stale value.
		request.setAttribute(RESOLVED_USERNAME_ATTRIBUTE, "");
		// Returns null when no Basic header is present; a malformed Basic header makes the Spring
		// converter throw instead.
		UsernamePasswordAuthenticationToken header = headerConverter.convert(request);
		if (header != null) {
			// Checked before the attribute is set, so an oversized identifier is never stored on
			// the request.
			rejectOversizedIdentifier(header.getName());
			request.setAttribute(RESOLVED_USERNAME_ATTRIBUTE, header.getName());
			return header;
		}

		if (!isJsonLoginRequest(request)) {
			return null;
		}
		return convertJsonBody(request);
	}

	private boolean isJsonLoginRequest(HttpServletRequest request) {
		if (!this.jsonBodyLoginMatcher.matches(request)) {
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null) {
			return false;
		}
		try {
			// Media type parameters are ignored, so "application/json;charset=UTF-8" passes while
			// "text/plain" or an unparsable header yields false.
			return MediaType.APPLICATION_JSON.isCompatibleWith(MediaType.parseMediaType(contentType));
		} catch (InvalidMediaTypeException ex) {
			return false;
		}
	}

	private UsernamePasswordAuthenticationToken convertJsonBody(HttpServletRequest request) {
		JsonCredentials credentials;
		try {
			credentials = JSON_MAPPER.readValue(request.getInputStream(), JsonCredentials.class);
		} catch (StreamConstraintsException ex) {
			throw new BadCredentialsException(INVALID_CREDENTIALS, ex);
		} catch (IOException | JacksonException ex) {
			log.debug("Ignoring unparsable JSON authentication body on {}", "/api/2/auth");
			// Malformed or unreadable bodies yield null, the same result as a request with no
			// credentials.
			return null;
		}
		// credentials is null for a JSON null body; a missing, empty or whitespace-only username
		// also yields null.
		if (credentials == null || !StringUtils.hasText(credentials.username())) {
			return null;
		}
		rejectOversizedIdentifier(credentials.username());
		// A missing password becomes the empty string, so the token never carries null
		// credentials.
		String password = credentials.password() != null ? credentials.password() : "";
		request.setAttribute(RESOLVED_USERNAME_ATTRIBUTE, credentials.username());
		UsernamePasswordAuthenticationToken token =
				UsernamePasswordAuthenticationToken.unauthenticated(credentials.username(), password);
		token.setDetails(this.authenticationDetailsSource.buildDetails(request));
		return token;
	}

	private static void rejectOversizedIdentifier(String identifier) {
		if (AuthenticationIdentifierPolicy.isTooLong(identifier)) {
			throw new BadCredentialsException(INVALID_CREDENTIALS);
		}
	}

	/**
	 * Either component is null when its field is absent from the body.
	 */
	public record JsonCredentials(String username, String password) {
	}

}
