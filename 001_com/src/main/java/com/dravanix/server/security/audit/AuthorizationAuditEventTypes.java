/*
 * Makes every AuthorizationAuditEventType constant available to the audit catalog as a Spring
 * component.
 */
package com.dravanix.server.security.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

/** Catalog registration for the event types of this domain. */
@Component
class AuthorizationAuditEventTypes implements AuditEventTypeCatalog {

	@Override
	public List<AuthorizationAuditEventType> types() {
		// Built from values(), so a newly added constant is registered without changes here.
		return List.of(AuthorizationAuditEventType.values());
	}
}
