/*
 * Spring Data JPA repository for form translations: a derived lookup by uuid, and a query that
 * walks from a SecuForm through its translations collection to pick one translation per language.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.server.model.SecuFormTranslation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISecuFormTranslationRepository extends JpaRepository<SecuFormTranslation, Long> {
    /**
     * A derived query with a plain return type, so no matching uuid gives null rather than an
     * empty Optional.
     */
    ISecuFormTranslation findByUuid(String uuid);

    /**
     * Finds the newest translation of the given secuForm in the given language
     * @return Optional.empty() if no translation was found
     */
    @Query("""
            select t from SecuForm s join s.translations t
            where s.uuid = :secuFormUuid and t.language = :language
            order by t.id desc
            limit 1""")
    Optional<SecuFormTranslation> findBySecuFormUuidAndLanguage(String secuFormUuid, String language);
}
