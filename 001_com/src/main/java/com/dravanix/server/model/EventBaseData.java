/*
 * What every server event tells about its origin: the acting user (uuid and address, null when
 * none), the client's address and user agent when a request was being served, and the time.
 */
package com.dravanix.server.model;

import com.dravanix.model.IUser;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.ServletRequestAttributes;

public record EventBaseData(String userUuid, String userAddress, String clientIpAddress, String userAgent, long timestamp) {

    /**
     * Origin named by address alone, now.
     */
    public EventBaseData(String userAddress, String clientIpAddress, String userAgent) {
        this(null, userAddress, clientIpAddress, userAgent, System.currentTimeMillis());
    }

    public static EventBaseData build(IUser user, ServletRequestAttributes requestAttributes) {
        HttpServletRequest request = requestAttributes == null ? null : requestAttributes.getRequest();
        return new EventBaseData(user == null ? null : user.getUuid(), user == null ? null : user.getAddress(),
                request == null ? null : request.getRemoteAddr(), request == null ? null : request.getHeader("User-Agent"),
                System.currentTimeMillis());
    }
}
