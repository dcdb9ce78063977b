/*
 * Spring Data JPA access to authenticator-app registrations, keyed by the user uuid string.
 */
package com.dravanix.tfa.domain.app.infrastructure;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TfaAuthAppRegistrationRepository extends JpaRepository<TfaAuthAppRegistration, String> {
}
