/*
 * Spring Data JPA repository for the process pages of SecuForms, looked up by uuid.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.model.ISecuFormProcessPage;
import com.dravanix.server.model.SecuFormProcessPage;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ISecuFormProcessPageRepository extends JpaRepository<SecuFormProcessPage, Long> {

    ISecuFormProcessPage findByUuid(String uuid);
}
