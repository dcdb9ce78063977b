/*
 * Spring Data JPA repository for submit tickets, the upload tickets of submissions through a submit
 * box (rows of UPLOADTICKET with ticket type SubmitTicket). Besides the lookup by uuid it removes
 * the tickets a user sent, first the file uuid lists held for them, then the tickets.
 */
package com.dravanix.server.persistence.submit;

import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.model.transfer.SubmitTicket;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ISubmitTicketRepository extends JpaRepository<SubmitTicket, Long> {

    /**
     * Null when no submit ticket has the uuid.
     */
    ISubmitTicket findByUuid(String uuid);

    /**
     * Removes the file uuid entries of the submit tickets the user (by id) sent and answers how
     * many there were.
     */
    @Modifying
    @Query(value = "DELETE FROM UPLOADTICKET_FILEUUIDS WHERE UPLOADTICKET_ID IN "
            + "(SELECT t.ID FROM UPLOADTICKET t WHERE t.TICKETTYPE = 'SubmitTicket' AND t.SENDER_ID = :userId)",
            nativeQuery = true)
    int deleteTicketFiles(Long userId);

    /**
     * Bulk delete in the database; tickets already loaded are not updated. Returns the number of
     * removed tickets.
     */
    @Modifying
    @Query("delete from SubmitTicket t where t.sender = :sender")
    int deleteAllBySender(IUser sender);
}
