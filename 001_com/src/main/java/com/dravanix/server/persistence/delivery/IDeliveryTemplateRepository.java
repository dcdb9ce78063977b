/*
 * Spring Data JPA repository for delivery templates, the message, language and recipients a
 * delivery share sends. Saving a template saves its message with it.
 */
package com.dravanix.server.persistence.delivery;

import com.dravanix.server.model.DeliveryTemplate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IDeliveryTemplateRepository extends JpaRepository<DeliveryTemplate, Long> {
}
