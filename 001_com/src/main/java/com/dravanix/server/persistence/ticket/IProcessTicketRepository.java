/*
 * Spring Data JPA repository for the process tickets of multi-step self-service flows (password
 * reset, e-mail change, sign-ups). Deletes go through the entity manager, so a ticket's pages,
 * attributes and authentication tickets are removed with it.
 */
package com.dravanix.server.persistence.ticket;

import com.dravanix.model.IProcessTicket;
import com.dravanix.server.model.process.ProcessTicket;

import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface IProcessTicketRepository extends JpaRepository<ProcessTicket, Long> {

    /**
     * Null when no ticket has the uuid.
     */
    IProcessTicket findByUuid(String uuid);

    /**
     * As findByUuid, with the page list loaded in the same query.
     */
    @Query("select p from ProcessTicket p left join fetch p.pageList where p.uuid = :uuid")
    IProcessTicket findByUuidWithPageList(String uuid);

    List<IProcessTicket> findAllByUserUuid(String userUuid);

    /**
     * The tickets that hold the authentication ticket with the given id.
     */
    @Query("select p from ProcessTicket p join p.authenticationTickets a where a.id = :authenticationTicketId")
    List<ProcessTicket> findAllByAuthenticationTicketId(Long authenticationTicketId);

    /**
     * Removes the ticket with the uuid and answers 1, or 0 when there is none.
     */
    int deleteByUuid(String uuid);

    /**
     * Tickets whose expiry lies before the given time; a negative expiry means none.
     */
    @Query("select p from ProcessTicket p where p.expirationTimestamp >= 0 and p.expirationTimestamp < :now")
    List<ProcessTicket> findAllExpiredBefore(long now, Limit limit);
}
