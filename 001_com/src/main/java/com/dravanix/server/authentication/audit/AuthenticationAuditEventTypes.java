/*
 * Exposes every AuthenticationAuditEventType constant through AuditEventTypeCatalog as a Spring
 * component.
 */
package com.dravanix.server.authentication.audit;

import com.dravanix.audit.domain.model.AuditEventTypeCatalog;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Publishes the authentication domain's event-type catalogue. Package-private: the interface is
 * auto-discovered as a component.
 */
@Component
class AuthenticationAuditEventTypes implements AuditEventTypeCatalog {

	@Override
	public List<AuthenticationAuditEventType> types() {
		// Built from values(), so a newly added constant is included without editing this method.
		return List.of(AuthenticationAuditEventType.values());
	}
}
