/*
 * Tells the administration pages whether more active users hold a SecuRooms licence than the
 * licence allows, so the licence info in the page header can warn about it. The flag comes from
 * the cached result of MaxLicensedSecuRoomsUsersExceededHandler and is put into the request
 * attribute "maxLicensedSecuRoomsUsersExceeded"; the request always goes on.
 */
package com.dravanix.state.domain.license.infrastructure;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.web.servlet.HandlerInterceptor;

@RequiredArgsConstructor
public class LicenseInfoInterceptor implements HandlerInterceptor {

    static final String MAX_LICENSED_SECUROOMS_USERS_EXCEEDED = "maxLicensedSecuRoomsUsersExceeded";

    private final MaxLicensedSecuRoomsUsersExceededHandler maxLicensedSecuRoomsUsersExceededHandler;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        request.setAttribute(MAX_LICENSED_SECUROOMS_USERS_EXCEEDED,
                maxLicensedSecuRoomsUsersExceededHandler.isMaxLicensedSecuRoomsUsersExceeded());
        return true;
    }
}
