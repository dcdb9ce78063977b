/*
 * Spring Data JPA repository for SecuForms: lookups by uuid, name and URL path (both ignoring
 * case), by sender, the submit box template, the overview lines built straight from the table,
 * and a check that a recipient belongs to a form.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.dto.rest.SecuFormOverviewREST;
import com.dravanix.model.ISecuForm;
import com.dravanix.server.model.SecuForm;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISecuFormRepository extends JpaRepository<SecuForm, Long> {

    ISecuForm findByUuid(String uuid);

    ISecuForm findByNameIgnoreCase(String name);

    ISecuForm findByTrailingPathIgnoreCase(String trailingPath);

    /**
     * The one form marked as the submit box template, or null before it has been created.
     */
    ISecuForm findByIsSubmitBoxTemplateTrue();

    List<ISecuForm> findAllBy();

    /**
     * Takes the forms' uuids (the ids the recipient repository's findSecuFormIdsByRecipientIds
     * returns), not their database ids.
     */
    @Query("select s from SecuForm s where s.uuid in :uuids")
    List<ISecuForm> findAllById(List<String> uuids);

    @Query("select s from SecuForm s where s.sender.username = :username")
    List<ISecuForm> findAllBySenderUsername(String username);

    @Query("""
            select new com.dravanix.dto.rest.SecuFormOverviewREST(s.uuid, s.name, s.trailingPath,
                s.securityLevel, s.isActive, s.isSubmitBoxTemplate, s.lastActivationDate)
            from SecuForm s
            order by s.name""")
    List<SecuFormOverviewREST> findAllForOverview();

    /**
     * Whether the recipient is one of the form's own recipients; recipients of custom field
     * select values do not count.
     */
    @Query("""
            select case when count(r) > 0 then true else false end
            from SecuForm s join s.secuFormRecipients r
            where s.uuid = :secuFormUuid and r.uuid = :recipientUuid""")
    boolean isRecipientAtSecuForm(String secuFormUuid, String recipientUuid);
}
