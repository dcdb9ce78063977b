/*
 * Tells the audit who is acting right now: a logged-in user, an unauthenticated caller or a
 * background process. Audit asks it once for every event it records.
 */
package com.dravanix.audit;

import com.dravanix.audit.domain.model.AuditActor;

public interface RetrieveActor {

    AuditActor retrieve();
}
