/*
 * Spring Data JPA repository for submit boxes, found by their unique name or uuid and removed with
 * the user they deliver to.
 */
package com.dravanix.server.persistence.submit;

import com.dravanix.model.ISubmitBox;
import com.dravanix.server.model.SubmitBox;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ISubmitBoxRepository extends JpaRepository<SubmitBox, Long> {

    boolean existsByName(String name);

    /**
     * Null when no box has the name.
     */
    ISubmitBox findByName(String name);

    /**
     * Null when no box has the uuid.
     */
    ISubmitBox findByUuid(String uuid);

    /**
     * Removes the boxes that deliver to the user and answers how many there were.
     */
    int deleteAllByRecipientUuid(String recipientUuid);
}
