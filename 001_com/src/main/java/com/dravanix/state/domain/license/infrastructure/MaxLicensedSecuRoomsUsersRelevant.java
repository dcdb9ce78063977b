/*
 * Marks a method that may change how many active users hold a SecuRooms licence. After such a
 * method in the manager or licence packages returns, MaxLicensedSecuRoomsUsersExceededHandler
 * counts them again against the licensed maximum.
 */
package com.dravanix.state.domain.license.infrastructure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MaxLicensedSecuRoomsUsersRelevant {
}
