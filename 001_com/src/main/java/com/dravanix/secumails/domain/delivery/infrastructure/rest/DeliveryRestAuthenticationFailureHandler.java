/*
 * Writes the REST answer for a delivery the caller may not have: 404 for an unknown delivery, 401
 * when a caller who is not logged in asks for a delivery that needs a login (so the client can
 * send the user to the login), 403 for a logged-in user who is no participant. The body is the
 * usual REST error, {"error": {...}}, whose error is the code of the failure (for example
 * "user_cant_access_delivery") and whose metadata names the delivery.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest;

import com.dravanix.dto.rest.ErrorREST;
import com.dravanix.dto.rest.wrapper.ErrorRESTWrapper;
import com.dravanix.model.IUser;
import com.dravanix.secumails.domain.delivery.model.DeliveryDomainErrorCode;
import com.dravanix.secumails.domain.delivery.model.DeliveryError;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.util.SecurityUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
@RequiredArgsConstructor
public class DeliveryRestAuthenticationFailureHandler {

    private final FindLoggedInUser findLoggedInUser;
    private final JsonMapper jsonMapper;

    public void handleDeliveryAuthenticationError(HttpServletResponse response, DeliveryError error, String deliveryUuid)
            throws IOException {
        final HttpStatus status = determineStatus(error.getReason());

        final ErrorREST errorREST = new ErrorREST();
        errorREST.setError(error.getReason().getErrorCode());
        errorREST.setMessage(status == HttpStatus.NOT_FOUND
                ? "The delivery does not exist"
                : "The delivery can not be accessed by the current user");
        errorREST.setMetadata(Map.of("deliveryUuid", String.valueOf(deliveryUuid)));

        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding is set before getWriter, whose encoding is fixed when it is obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(jsonMapper.writeValueAsString(new ErrorRESTWrapper(errorREST)));
    }

    private HttpStatus determineStatus(DeliveryDomainErrorCode reason) {
        if (reason == DeliveryDomainErrorCode.DELIVERY_NOT_FOUND) {
            return HttpStatus.NOT_FOUND;
        }
        final IUser user = findLoggedInUser.findLoggedInUser();
        return user == null || SecurityUtil.isAnonymousUser(user) ? HttpStatus.UNAUTHORIZED : HttpStatus.FORBIDDEN;
    }
}
