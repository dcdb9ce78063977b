/*
 * Builds the full REST answer to a rate-limited login: status 429, a Retry-After header, an
 * Authorization-Errors header holding one LOGIN_RATE_LIMITED entry, and a JSON error body. The
 * retry wait from the exception is turned into text once and reused in the header, the error
 * entry, the message and the metadata, so all of them agree.
 */
package com.dravanix.server.authentication.handler;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.wrapper.ErrorRESTWrapper;
import com.dravanix.server.authentication.exception.aborting.LoginRateLimitAuthenticationException;
import com.dravanix.server.authentication.exception.post.PostAuthenticationCheckException;
import com.dravanix.util.HeaderUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

import tools.jackson.databind.json.JsonMapper;

/**
 * Writes the REST rejection for a rate-limited login: 429 with a {@code Retry-After} header,
 * an {@code Authorization-Errors} header and a REST error body.
 */
final class LoginRateLimitRejection {

    /**
     * Never instantiated; only the static method is used.
     */
    private LoginRateLimitRejection() {
    }

    /**
     * Writes the 429 REST response for a rate-limit failure.
     *
     * @param response         the HTTP response to write to
     * @param exception        the rate-limit failure carrying the retry wait
     * @param jsonMapper       the JSON mapper for the error bodies
     * @throws IOException if writing the response fails
     */
    static void writeRestResponse(HttpServletResponse response,
                                  LoginRateLimitAuthenticationException exception,
                                  JsonMapper jsonMapper) throws IOException {
        // For example, a wait of 30 becomes "30" in Retry-After, in the entry's details and in
        // "Retry after 30 seconds."
        String retryAfterSeconds = Long.toString(exception.getRetryAfterSeconds());
        response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        response.setHeader(HttpHeaders.RETRY_AFTER, retryAfterSeconds);
        // A one-entry list, so clients can parse it like the list-shaped Authorization-Errors
        // header of the 401 responses.
        String errorsJson = jsonMapper.writeValueAsString(List.of(
                new PostAuthenticationCheckException.AuthenticationErrorsEntry(HeaderUtil.AuthorizationError.LOGIN_RATE_LIMITED,
                        Map.of(HttpHeaders.RETRY_AFTER, retryAfterSeconds))));
        response.addHeader("Authorization-Errors", errorsJson);

        // Each rejection gets a fresh random identifier; the exception is passed so it can be
        // carried in the error body.
        ErrorREST errorREST = new ErrorREST(UUID.randomUUID().toString(), null, exception);
        errorREST.setMessage("Too many login attempts. Retry after " + retryAfterSeconds + " seconds.");
        // The body repeats both headers so clients that read only the body still get the wait and
        // the errors.
        errorREST.setMetadata(Map.of(HttpHeaders.RETRY_AFTER, retryAfterSeconds,
                "Authorization-Errors", errorsJson));

        // JSON body in UTF-8
        response.setContentType("application/json");
        // The encoding is set before getWriter because the servlet writer's encoding is fixed when
        // the writer is obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(jsonMapper.writeValueAsString(new ErrorRESTWrapper(errorREST)));
    }

}
