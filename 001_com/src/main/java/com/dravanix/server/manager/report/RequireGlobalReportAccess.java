/*
 * Meta-annotation that puts Spring's PreAuthorize check on a class or method, calling the
 * globalReportAccess bean's isAllowed with the current authentication.
 */
package com.dravanix.server.manager.report;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

@PreAuthorize("@globalReportAccess.isAllowed(authentication)")
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireGlobalReportAccess {
}
