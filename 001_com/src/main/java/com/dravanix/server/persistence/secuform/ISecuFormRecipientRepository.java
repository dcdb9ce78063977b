/*
 * Spring Data JPA repository for SecuForm recipients: lookup by uuid, the recipients standing for
 * one user, and the forms that hold given recipients directly.
 */
package com.dravanix.server.persistence.secuform;

import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.server.model.SecuFormRecipient;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISecuFormRecipientRepository extends JpaRepository<SecuFormRecipient, Long> {

    ISecuFormRecipient findByUuid(String uuid);

    /**
     * The recipients that are the user with this username, as opposed to groups the user is in.
     */
    @Query("select r from SecuFormRecipient r where r.user.username = :username")
    List<SecuFormRecipient> findAllConcreteRecipientsByUserUsername(String username);

    /**
     * The uuids of the forms holding any of the recipients, given by database id, in their own
     * recipient set.
     */
    @Query("""
            select distinct s.uuid from SecuForm s join s.secuFormRecipients r
            where r.id in :recipientIds""")
    List<String> findSecuFormIdsByRecipientIds(List<Long> recipientIds);
}
