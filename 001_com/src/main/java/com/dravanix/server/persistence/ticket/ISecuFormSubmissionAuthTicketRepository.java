/*
 * Spring Data JPA repository for the tickets that let a sender submit to one SecuForm or submit
 * box.
 */
package com.dravanix.server.persistence.ticket;

import com.dravanix.server.model.process.SecuFormSubmissionAuthTicket;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ISecuFormSubmissionAuthTicketRepository extends JpaRepository<SecuFormSubmissionAuthTicket, Long> {

    /**
     * Removes the sender's tickets and answers how many there were.
     */
    int deleteBySenderUuid(String senderUuid);

    /**
     * Removes the tickets that expired before the given time and answers how many there were.
     */
    @Modifying
    @Query("delete from SecuFormSubmissionAuthTicket t where t.expirationTimestamp < :now")
    int deleteAllExpiredBefore(long now);
}
