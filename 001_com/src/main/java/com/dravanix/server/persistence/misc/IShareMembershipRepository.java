/*
 * Spring Data JPA repository for the memberships of users in shares. A membership starts new
 * (STATE_NEW) while its member still waits for the keys of an end-to-end encrypted share, and is
 * active in state 30; 40 and above mark a member whose keys an administrator reset.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.model.IShareMembership;
import com.dravanix.server.model.ShareMembership;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface IShareMembershipRepository extends JpaRepository<ShareMembership, Long> {

    /**
     * State of a membership whose member cannot open the share's content yet.
     */
    int STATE_NEW = 10;

    /**
     * No matching membership gives null.
     */
    IShareMembership findByUuid(String uuid);

    /**
     * The uuid of the share the membership belongs to; empty for an unknown membership.
     */
    @Query("select membership.share.uuid from ShareMembership membership where membership.uuid = :uuid")
    Optional<String> findShareUuidByUuid(String uuid);

    /**
     * The member's membership in the share, or null; a user is a member of a share at most once.
     */
    @Query("select membership from ShareMembership membership"
            + " where membership.share.uuid = :shareUuid and membership.shareMember.uuid = :shareMemberUuid")
    IShareMembership findByShareUuidAndShareMemberUuid(String shareUuid, String shareMemberUuid);

    @Query("select membership from ShareMembership membership where membership.shareMember.uuid = :shareMemberUuid")
    List<IShareMembership> findAllByShareMemberUuid(String shareMemberUuid);

    /**
     * The member's memberships that are still new, oldest first.
     */
    @Query("select membership from ShareMembership membership where membership.shareMember.uuid = :shareMemberUuid"
            + " and membership.state = " + STATE_NEW + " order by membership.id")
    List<IShareMembership> findAllByShareMemberUuidAndNewState(String shareMemberUuid);

    @Query("select member.address from ShareMembership membership join membership.shareMember member"
            + " where membership.share.uuid = :shareUuid and membership.isOwner = false")
    List<String> findEMailAddressesByShareUuidAndIsOwnerFalse(String shareUuid);
}
