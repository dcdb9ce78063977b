/*
 * Looks up the servlet request that Spring's RequestContextHolder has bound to the calling thread,
 * returning empty outside request handling.
 */
package com.dravanix.server.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Log4j2
public class CurrentRequest {

    public static Optional<HttpServletRequest> retrieveCurrentRequest() {
        var currentRequestAttributes = RequestContextHolder
                .getRequestAttributes();
        //noinspection DataFlowIssue
        return Optional.ofNullable(currentRequestAttributes)
                .map(sra -> {
                    // Request attributes of any other kind are logged and mapped to null, which
                    // map turns into an empty Optional.
                    if(sra instanceof ServletRequestAttributes servletRequestAttributes) {
                        return servletRequestAttributes.getRequest();
                    }
                    log.warn("Could not resolve current request since the request attributes are not a instance of ServletRequestAttributes!");
                    return null;
                });
    }

}
