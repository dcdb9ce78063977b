/*
 * Spring Data repository of the stored SecuPass X keys, by user uuid.
 */
package com.dravanix.e2ee.domain.secupass.infrastructure;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecuPassEntityRepository extends JpaRepository<SecuPassEntity, String> {
}
