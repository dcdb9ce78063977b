/*
 * Spring Data JPA repository for the messages (subject and body) of delivery templates, which
 * access descriptors hold keys for like for files.
 */
package com.dravanix.server.persistence.delivery;

import com.dravanix.model.IMessage;
import com.dravanix.server.model.Message;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IMessageRepository extends JpaRepository<Message, Long> {

    /**
     * Null when no message has the uuid.
     */
    IMessage findByUuid(String uuid);
}
