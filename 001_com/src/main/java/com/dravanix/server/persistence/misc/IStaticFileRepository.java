/*
 * Spring Data repository of the static files (form backgrounds, disclaimer images).
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.server.model.StaticFile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IStaticFileRepository extends JpaRepository<StaticFile, Long> {

    StaticFile findFirstByNameOrderByIdDesc(String name);
}
