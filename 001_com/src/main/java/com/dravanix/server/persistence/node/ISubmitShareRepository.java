/*
 * Spring Data JPA repository for submit shares, the delivery shares that submissions through a
 * submit box create.
 */
package com.dravanix.server.persistence.node;

import com.dravanix.server.model.ISubmitShare;
import com.dravanix.server.model.SubmitShare;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ISubmitShareRepository extends JpaRepository<SubmitShare, Long> {

    /**
     * The submit shares in which the user holds the owner's membership.
     */
    @Query("select share from SubmitShare share join share.shareMemberships membership"
            + " where membership.shareMember.uuid = :userUuid and membership.isOwner = true")
    List<ISubmitShare> findAllByUserUuidAndIsOwnerTrue(String userUuid);
}
