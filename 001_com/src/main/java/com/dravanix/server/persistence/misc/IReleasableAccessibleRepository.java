/*
 * Finds the accessibles (file nodes and messages) of end-to-end encrypted delivery and SecuForm
 * shares that a user was given while having no key pair, and for which the user holds no access
 * descriptor under the given public key hash yet. They are the rows the release queries of
 * IAccessDescriptorRepository offer to the sender once a keyless descriptor exists.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.server.model.AccessDescriptor;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface IReleasableAccessibleRepository extends Repository<AccessDescriptor, Long> {

    /**
     * Matches the file branch of the release queries: a share of security level 20 or more
     * (encrypted), a file below state 4 and a membership below state 40. Owner memberships are
     * left out, as an owner has nobody to release the keys to it.
     */
    @Query("select distinct fn.uuid from FileNode fn" +
            " inner join Share sh on sh.id = fn.shareId" +
            " inner join ShareMembership sm on sm.share = sh" +
            " where sm.shareMember.uuid = :userUuid" +
            "   and sm.isOwner = false" +
            "   and sm.state < 40" +
            "   and type(sh) in (DeliveryShare, SecuFormShare)" +
            "   and sh.securityLevel >= 20" +
            "   and fn.state < 4" +
            "   and not exists (select 1 from AccessDescriptor ad" +
            "     where ad.accessibleUuid = fn.uuid and ad.userUuid = :userUuid" +
            "       and ad.publicKeyHash = :publicKeyHash)")
    List<String> findFileUuidsOfMemberWithoutAccessDescriptor(String userUuid, String publicKeyHash);

    /**
     * Matches the message branch of the release queries: messages of the user's own deliveries
     * below state 45 in an encrypted share.
     */
    @Query("select distinct message.uuid from DeliveryShare s" +
            " inner join s.deliveries delivery" +
            " inner join delivery.message message" +
            " inner join delivery.recipient recipient" +
            " where recipient.uuid = :userUuid" +
            "   and type(s) in (DeliveryShare, SecuFormShare)" +
            "   and s.securityLevel >= 20" +
            "   and delivery.state < 45" +
            "   and not exists (select 1 from AccessDescriptor ad" +
            "     where ad.accessibleUuid = message.uuid and ad.userUuid = :userUuid" +
            "       and ad.publicKeyHash = :publicKeyHash)")
    List<String> findMessageUuidsOfRecipientWithoutAccessDescriptor(String userUuid, String publicKeyHash);
}
