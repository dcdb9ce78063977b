/*
 * Runs the two-factor check and then the forced-new-password check for requests to the GraphQL
 * HTTP and WebSocket paths, or below them, and to two exact data-room upload paths. Every other
 * request continues unchecked. When a check fails, the chain is not continued. The path is
 * normalised first, so encoded forms and path parameters cannot get past the comparison.
 */
package com.dravanix.server.filter;

import com.dravanix.server.intercept.ForceNewPasswordInterceptor;
import com.dravanix.server.intercept.TfaLoginCheckingInterceptor;
import com.dravanix.server.util.RequestUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.stream.Collectors;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.web.filter.OncePerRequestFilter;

public class NonMvcLoginObligationFilter extends OncePerRequestFilter {
	
	private final TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor;
	private final ForceNewPasswordInterceptor forceNewPasswordInterceptor;
	private final String graphQlHttpPath;
	private final String graphQlWebSocketPath;

	public NonMvcLoginObligationFilter(
			TfaLoginCheckingInterceptor tfaLoginCheckingInterceptor,
			ForceNewPasswordInterceptor forceNewPasswordInterceptor,
			String graphQlHttpPath,
			String graphQlWebSocketPath) {

		this.tfaLoginCheckingInterceptor = tfaLoginCheckingInterceptor;
		this.forceNewPasswordInterceptor = forceNewPasswordInterceptor;
		// Strips one trailing slash so that isAtOrBelow builds a single slash. For example,
		// "/graphql/" is stored as "/graphql", while a lone "/" is kept.
		this.graphQlHttpPath = withoutTrailingSlash(graphQlHttpPath);
		this.graphQlWebSocketPath = withoutTrailingSlash(graphQlWebSocketPath);
	}

	@Override
	protected void doFilterInternal(
			HttpServletRequest request,
			HttpServletResponse response,
			FilterChain filterChain) throws ServletException, IOException {

		if (!requiresLoginObligationCheck(request)) {
			filterChain.doFilter(request, response);
			return;
		}

		// A committed response also stops the chain, since the TFA check may already have written
		// output even when it returns true.
		if (!tfaLoginCheckingInterceptor.checkLoginObligation(request, response)
				|| response.isCommitted()) {
			return;
		}

		// Only getHeader is overridden, so this check reads an Accept value of application/json
		// while the request itself is unchanged for the rest of the chain.
		if (!forceNewPasswordInterceptor.checkLoginObligation(asJsonClient(request), response)) {
			return;
		}

		filterChain.doFilter(request, response);
	}

	private static HttpServletRequest asJsonClient(HttpServletRequest request) {

		return new HttpServletRequestWrapper(request) {

			@Override
			public String getHeader(String name) {

				if (HttpHeaders.ACCEPT.equalsIgnoreCase(name)) {
					return MediaType.APPLICATION_JSON_VALUE;
				}
				return super.getHeader(name);
			}
		};
	}

	private boolean requiresLoginObligationCheck(HttpServletRequest request) {

		String resourcePath = routePath(request);
		// With "/graphql" configured, "/graphql" and "/graphql/x" need the check, but "/graphqlx"
		// does not. The upload paths match only exactly.
		return isAtOrBelow(resourcePath, graphQlHttpPath)
				|| isAtOrBelow(resourcePath, graphQlWebSocketPath)
				|| resourcePath.equals("/datarooms/upload/file")
				|| resourcePath.equals("/datarooms/upload/fileinchunks");
	}

	/**
	 * Returns the resource path of the request with every path segment replaced by its
	 * decoded value without path parameters, as used for matching.
	 */
	private static String routePath(HttpServletRequest request) {

		// Path segments contribute their decoded value without ";" parameters, and separators
		// contribute "/". For example, "/datarooms;v=1/upload/file" becomes
		// "/datarooms/upload/file".
		return PathContainer.parsePath(RequestUtil.getResourcePath(request)).elements().stream()
				.map(element -> element instanceof PathContainer.PathSegment path
						? path.valueToMatch()
						: element.value())
				.collect(Collectors.joining());
	}

	private static boolean isAtOrBelow(String resourcePath, String configuredPath) {

		return resourcePath.equals(configuredPath) || resourcePath.startsWith(configuredPath + "/");
	}

	private static String withoutTrailingSlash(String configuredPath) {

		return configuredPath.length() > 1 && configuredPath.endsWith("/")
				? configuredPath.substring(0, configuredPath.length() - 1)
				: configuredPath;
	}
}
