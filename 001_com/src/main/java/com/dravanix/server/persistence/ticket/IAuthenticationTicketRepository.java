/*
 * Spring Data JPA repository for the authentication tickets that open a self-service flow, such
 * as a password reset, for one user.
 */
package com.dravanix.server.persistence.ticket;

import com.dravanix.server.model.process.AuthenticationTicket;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface IAuthenticationTicketRepository extends JpaRepository<AuthenticationTicket, Long> {

    /**
     * Removes the user's tickets, also from the process tickets holding them, and answers how many
     * there were.
     */
    default int deleteByUserUuid(String userUuid) {
        detachFromProcessTicketsByUserUuid(userUuid);
        List<AuthenticationTicket> tickets = findAllByUserUuid(userUuid);
        deleteAll(tickets);
        return tickets.size();
    }

    List<AuthenticationTicket> findAllByUserUuid(String userUuid);

    /**
     * Expired tickets that no process ticket holds; those held go with their process ticket.
     */
    @Query("select a from AuthenticationTicket a where a.expirationTimestamp < :now"
            + " and not exists (select p from ProcessTicket p join p.authenticationTickets held where held.id = a.id)")
    List<AuthenticationTicket> findAllUnheldExpiredBefore(long now, Limit limit);

    /**
     * Drops the links of the user's tickets to process tickets, which the tickets themselves do not
     * know of.
     */
    @Modifying
    @Query(value = "DELETE l FROM PROCESSTICKET_AUTHENTICATIONTICKET l JOIN AUTHENTICATIONTICKET a ON a.ID = l.AUTHENTICATIONTICKETS_ID WHERE a.USERUUID = :userUuid",
            nativeQuery = true)
    int detachFromProcessTicketsByUserUuid(String userUuid);
}
