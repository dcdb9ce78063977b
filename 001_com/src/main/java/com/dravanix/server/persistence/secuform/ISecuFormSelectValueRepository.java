/*
 * Spring Data JPA repository for the select values of SecuForm selection fields; the manager saves
 * them before the field holding them.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.server.model.customfield.SecuFormSelectValue;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ISecuFormSelectValueRepository extends JpaRepository<SecuFormSelectValue, Long> {
}
