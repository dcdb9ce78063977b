/*
 * Spring Data JPA repository for SecuForm custom fields of every type, looked up by an identifier
 * that is either the field's uuid or its name.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.server.model.customfield.SecuFormCustomField;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISecuFormCustomFieldRepository extends JpaRepository<SecuFormCustomField, Long> {

    /**
     * The field with this uuid, else a field with this name (the newest when several forms use
     * it), else null.
     */
    @Query("""
            select f from SecuFormCustomField f
            where f.uuid = :identifier or f.name = :identifier
            order by case when f.uuid = :identifier then 0 else 1 end, f.id desc
            limit 1""")
    ISecuFormCustomField findByNameOrUuid(String identifier);
}
