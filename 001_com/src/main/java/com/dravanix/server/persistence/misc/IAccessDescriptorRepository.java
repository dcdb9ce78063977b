/*
 * Spring Data JPA repository over AccessDescriptor rows, each linking a user uuid and a public key
 * hash to an accessible uuid (a file node or a message), with an access key that is null until
 * released. Derived finders and bulk JPQL deletes maintain the rows. Shared JPQL fragments held in
 * string constants are concatenated into several queries, so the releasability rules stay
 * identical across the per-kind checks, the combined check and the list queries. Many reads carry
 * the Hibernate cacheable hint, and default methods wrap Limit-based queries to return one
 * descriptor or null.
 */
package com.dravanix.server.persistence.misc;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.server.model.AccessDescriptor;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Limit;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface IAccessDescriptorRepository
    extends JpaRepository<AccessDescriptor, Long> {

  /**
   * The cacheable hint lets Hibernate serve repeated identical queries from its query cache
   * instead of the database.
   */
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  long countByUserUuid(String userUuid);

  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  IAccessDescriptor findByUuid(String accessDescriptorUuid);

  /**
   * Only descriptors that already carry an access key qualify; if several match, the first
   * returned row wins.
   */
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  IAccessDescriptor findFirstByUserUuidAndAccessibleUuidAndPublicKeyHashAndAccessKeyNotNull(String userUuid, String accessibleUuid, String publicKeyHash);

  /**
   * Takes a pessimistic write lock on the row it reads, held until the surrounding transaction
   * ends, so it must run inside one. Unlike the cached finder above, it also matches descriptors
   * whose access key is still null.
   */
  @Lock(LockModeType.PESSIMISTIC_WRITE)
  IAccessDescriptor findFirstByUserUuidAndAccessibleUuidAndPublicKeyHash(String userUuid, String accessibleUuid, String publicKeyHash);

  boolean existsByUserUuidAndAccessibleUuidAndAccessKeyIsNull(String userUuid, String accessibleUuid);

  List<IAccessDescriptor> findAllByUserUuidAndPublicKeyHash(String userUuid, String publicKeyHash);

  List<IAccessDescriptor> findAllByUserUuidAndPublicKeyHash(String userUuid, String publicKeyHash, Pageable pageable);

  /**
   * Derived delete: Spring Data loads the matching entities and removes them one by one, unlike
   * the bulk JPQL deletes below.
   */
  void deleteByUuid(String accessDescriptorUuid);

  @Modifying
  @Query("delete from AccessDescriptor ad where ad.userUuid = :userUuid")
  int deleteByUserUuid(String userUuid);

  @Modifying
  @Query("delete from AccessDescriptor ad where ad.accessibleUuid = :accessibleUuid")
  int deleteByAccessibleUuid(String accessibleUuid);

  /**
   * Keeps only the user's descriptors for the given key hash; rows whose publicKeyHash is null are
   * also kept, because SQL "<>" is never true against null.
   */
  @Modifying
  @Query("delete from AccessDescriptor ad where ad.userUuid = :userUuid and ad.publicKeyHash <> :publicKeyHash")
  int deleteByUserUuidAndPublicKeyHashNot(String userUuid, String publicKeyHash);

  @Modifying
  @Query("delete from AccessDescriptor ad where ad.userUuid = :userUuid and ad.accessibleUuid = :accessibleUuid")
  int deleteByUserUuidAndAccessibleUuid(String userUuid, String accessibleUuid);

  @Modifying
  @Query("delete from AccessDescriptor ad where ad.userUuid = :userUuid and ad.publicKeyHash = :publicKeyHash")
  int deleteByUserUuidAndPublicKeyHash(String userUuid, String publicKeyHash);

  /**
   * Yields true when no file node in state 3 of the share lacks a descriptor for the user with a
   * non-null key. A share with no state-3 file nodes therefore yields true. Example: three state-3
   * files with one unreleased gives false.
   */
  String ALL_FILE_KEYS_OF_SHARE_RELEASED_QUERY = "select not exists (" +
      "  select 1 from FileNode fileNode" +
      " inner join Share share on fileNode.shareId = share.id" +
      " where share.uuid = :shareUuid and fileNode.state = 3" +
      "    and not exists (" +
      "      select 1 from AccessDescriptor ad " +
      "      where ad.accessibleUuid = fileNode.uuid" +
      "         and ad.userUuid = :userUuid" +
      "         and ad.accessKey is not null" +
      "    ))";

  @Query(ALL_FILE_KEYS_OF_SHARE_RELEASED_QUERY)
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  boolean hasForAllFilesOfShare(String shareUuid, String userUuid);

  /**
   * Same query without the cacheable hint, so the answer always comes from the database.
   */
  @Query(ALL_FILE_KEYS_OF_SHARE_RELEASED_QUERY)
  boolean hasForAllFilesOfShareUncached(String shareUuid, String userUuid);

  /**
   * Users who hold a released key for the file and who are also an owner member of the share
   * containing that file.
   */
  @Query("select distinct ad.userUuid from AccessDescriptor ad" +
      " inner join FileNode fn on fn.uuid = ad.accessibleUuid" +
      " inner join Share sh on sh.id = fn.shareId" +
      " inner join ShareMembership sm on sm.share = sh" +
      " where" +
      " ad.accessibleUuid = :accessibleUuid and ad.accessKey is not null and sm.isOwner = true" +
      " and sm.shareMember.uuid = ad.userUuid")
  List<String> findReleaserUserUuidForFile(String accessibleUuid);

  /**
   * Despite the parameter name, the uuid is matched against a DeliveryShare; returns that share's
   * owner member uuid, empty when no share matches.
   */
  @Query("Select n.owner.shareMember.uuid from DeliveryShare n" +
      " where n.uuid = :accessibleUuid")
  Optional<String> findReleaserUserUuidForMessageByShareUuid(String accessibleUuid);

  /**
   * Walks message to delivery template to delivery share to owner; as a single-valued Optional,
   * the joins are expected to yield at most one row.
   */
  @Query("Select n.owner.shareMember.uuid from Message m" +
      " join DeliveryTemplate dt on dt.message = m" +
      " join DeliveryShare n on n.deliveryTemplate = dt" +
      " where m.uuid = :accessibleUuid")
  Optional<String> findReleaserUserUuidForMessageByMessageUuid(String accessibleUuid);


  /**
   * Fragment beginning with " from", concatenated after a select clause; the leading space keeps
   * the tokens apart. A file descriptor qualifies when it has no key, its share is a DeliveryShare
   * or SecuFormShare, the membership was created by the user, the file state is below 4 and the
   * membership state below 40.
   */
  String FILE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY = " from AccessDescriptor ad" +
      " inner join FileNode fn on fn.uuid = ad.accessibleUuid" +
      " inner join Share sh on sh.id = fn.shareId" +
      " inner join ShareMembership sm on sm.share = sh" +
      " where ad.accessKey is null" +
      "   and type(sh) in (DeliveryShare, SecuFormShare)" +
      "   and sm.createdBy = :userUuid" +
      "   and fn.state < 4" +
      "  and sm.state < 40";

  @Query("select exists (\n"  +
      "  select 1\n" +
      FILE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY +
      ")\n")
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  boolean isFileAccessDescriptorReleasable(String userUuid);

  /**
   * Message fragment: the template's message has a keyless descriptor, the user owns the share, at
   * least one delivery has a state below 45 (Hibernate "with" join condition), and the user
   * already holds a released key for that message.
   */
  String MESSAGE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY = " from DeliveryTemplate dt" +
      " inner join AccessDescriptor ad on ad.accessibleUuid = dt.message.uuid" +
      " inner join DeliveryShare s on s.deliveryTemplate = dt" +
      " inner join s.deliveries delivery with delivery.state < 45" +
      " inner join s.owner owner" +
      " inner join owner.shareMember shareMember" +
      " where type(s) in (DeliveryShare, SecuFormShare)" +
      " and shareMember.uuid = :userUuid" +
      " and ad.accessKey is null" +
      " and exists (select 1 from AccessDescriptor releaserAd" +
      "   where releaserAd.accessibleUuid = dt.message.uuid" +
      "   and releaserAd.userUuid = :userUuid and releaserAd.accessKey is not null)";

  @Query("select exists (\n" +
      "  select 1\n" +
      MESSAGE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY +
      ")\n")
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  boolean isMessageAccessDescriptorReleasable(String userUuid);

  /**
   * True if either the file fragment or the message fragment finds a row; both fragments bind the
   * same :userUuid.
   */
  @Query("select case when\n" +
      "  exists (\n" +
      "    select 1\n" +
      FILE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY +
      "  )\n" +
      "  or exists (\n" +
      "    select 1\n" +
      MESSAGE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY +
      "  )\n" +
          "then true else false end\n")
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  boolean hasPendingReleasableAccessDescriptors(@Param("userUuid") String userUuid);

  /**
   * Per-share variant without any user filter: files in shares other than SubmitShare with state
   * below 4, or message descriptors of a share that has a delivery below state 45.
   */
  @Query("select\n" +
      "  exists (\n" +
      "    select 1\n" +
      "    from AccessDescriptor ad\n" +
      "    inner join FileNode fn\n" +
      "      on ad.accessKey is null\n" +
      "     and fn.uuid = ad.accessibleUuid\n" +
      "     and fn.state <4" +
      "  inner join Share sh\n" +
      "    on type(sh) <> SubmitShare\n" +
      "   and sh.id = fn.shareId\n" +
      "   and sh.uuid = :deliveryShareUuid\n" +
      ")\n" +
      "or exists (\n" +
      "  select 1\n" +
      "  from DeliveryTemplate dt\n" +
      "  inner join AccessDescriptor ad\n" +
      "    on ad.accessibleUuid = dt.message.uuid\n" +
      "   and ad.accessKey is null\n" +
      "  inner join DeliveryShare s\n" +
      "    on s.deliveryTemplate = dt\n" +
      "   and s.uuid = :deliveryShareUuid\n" +
      "  inner join s.deliveries delivery\n" +
      "    on delivery.state <45" +
      "  )\n")
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  boolean isAccessDescriptorReleasableByDeliveryShare(String deliveryShareUuid);


  /**
   * For a list of delivery-share UuIds, return those that have at least one
   * releasable access-descriptor
   */
  @QueryHints(@QueryHint(name=org.hibernate.annotations.QueryHints.CACHEABLE, value="true"))
  @Query("""
      select sh.uuid
      from AccessDescriptor ad
      inner join FileNode fn
        on ad.accessKey is null
       and fn.uuid = ad.accessibleUuid
       and fn.state <4""" +
             """
      inner join Share sh
        on type(sh) <> SubmitShare
       and sh.id = fn.shareId
       and sh.uuid in :deliveryShareUuids
       
      union all
      
      select s.uuid
      from DeliveryTemplate dt
      inner join AccessDescriptor ad
        on ad.accessibleUuid = dt.message.uuid
       and ad.accessKey is null
      inner join DeliveryShare s
        on s.deliveryTemplate = dt
       and s.uuid in :deliveryShareUuids
      inner join s.deliveries delivery
        on delivery.state <45""")
  List<String> findDeliverySharesWithReleasableAccessDescriptorsRaw(List<String> deliveryShareUuids);

  /**
   * "union all" returns a share uuid once per matching row; the LinkedHashSet drops duplicates
   * while keeping first-seen order.
   */
  default Set<String> findDeliverySharesWithReleasableAccessDescriptors(List<String> deliveryShareUuids) {
    return new LinkedHashSet<>(findDeliverySharesWithReleasableAccessDescriptorsRaw(deliveryShareUuids));
  }

  /**
   * Distinct descriptors of the user over all messages delivered through the share; the Limit
   * argument caps rows so the Optional holds at most one.
   */
  @Query("""
          select distinct ad from DeliveryShare deliveryShare \
          inner join deliveryShare.deliveries delivery \
          inner join delivery.message message \
          inner join AccessDescriptor ad on message.uuid = ad.accessibleUuid \
          where deliveryShare.uuid = :deliveryShareUuid and ad.userUuid = :userUuid""")
  Optional<IAccessDescriptor> findForMessagesByDeliveryShareUuidAndUserUuid(String deliveryShareUuid, String userUuid, Limit limit);

  /**
   * Asks for a single row and maps absence to null; which descriptor is returned is not ordered.
   */
  default IAccessDescriptor findForMessagesByDeliveryShareUuidAndUserUuid(String deliveryShareUuid, String userUuid) {
    return findForMessagesByDeliveryShareUuidAndUserUuid(deliveryShareUuid, userUuid, Limit.of(1)).orElse(null);
  }

  /**
   * True once the user holds a non-null key on any message delivered through the share.
   */
  @Query("select exists (\n" +
      "  select 1 from DeliveryShare deliveryShare\n" +
      "  inner join deliveryShare.deliveries delivery\n" +
      "  inner join delivery.message message\n" +
      "  inner join AccessDescriptor ad on message.uuid = ad.accessibleUuid\n" +
      "  where deliveryShare.uuid = :deliveryShareUuid and ad.userUuid = :userUuid\n" +
      "    and ad.accessKey is not null\n" +
      ")\n")
  boolean hasReleasedMessageKey(String deliveryShareUuid, String userUuid);

  /**
   * Excludes descriptors whose key contains only whitespace (database regexp_like), then prefers
   * keyed rows and then the lowest id. Example: id 5 keyless, id 7 key "abc", id 9 key "  " gives
   * id 7.
   */
  @Query("""
          select distinct ad from DeliveryShare deliveryShare
          inner join deliveryShare.deliveries delivery
          inner join delivery.message message
          inner join AccessDescriptor ad on message.uuid = ad.accessibleUuid
          where deliveryShare.uuid = :deliveryShareUuid and ad.userUuid = :userUuid
            and ad.publicKeyHash = :publicKeyHash
            and (ad.accessKey is null
              or function('regexp_like', ad.accessKey, '[^[:space:]]') = true)
          order by case when ad.accessKey is null then 1 else 0 end asc, ad.id asc
          """)
  Optional<IAccessDescriptor> findForMessagesByDeliveryShareUuidAndUserUuidAndPublicKeyHash(String deliveryShareUuid, String userUuid, String publicKeyHash, Limit limit);

  /**
   * Returns the preferred descriptor, or null when none matches.
   */
  default IAccessDescriptor findForMessagesByDeliveryShareUuidAndUserUuidAndPublicKeyHash(String deliveryShareUuid, String userUuid, String publicKeyHash) {
    return findForMessagesByDeliveryShareUuidAndUserUuidAndPublicKeyHash(deliveryShareUuid, userUuid, publicKeyHash, Limit.of(1)).orElse(null);
  }

  /**
   * Unlike the fragment above, this one ties the membership to the user as its member (via User)
   * rather than as its creator.
   */
  String FILE_ACCESS_DESCRIPTOR_RELEASABLE_FOR_USER =
      " from AccessDescriptor ad inner join FileNode fn on fn.uuid = ad.accessibleUuid" +
      " inner join Share sh on sh.id = fn.shareId and type(sh) in (DeliveryShare, SecuFormShare)" +
      " inner join ShareMembership sm on sm.share = sh" +
      " inner join User u on u.id = sm.shareMember.id" +
      " where ad.accessKey is null" +
      " and u.uuid = :userUuid" +
      " and fn.state < 4" +
      " and sm.state < 40";

  /**
   * Distinct, because several memberships of the same share can repeat one descriptor.
   */
  @Query("select distinct ad " + FILE_ACCESS_DESCRIPTOR_RELEASABLE_FOR_USER)
  List<IAccessDescriptor> findAllFileAccessDescriptorsByUserUuidAndPendingAndReleasable(String userUuid);

  /**
   * Reuses the message fragment without distinct, so a descriptor comes back once per qualifying
   * delivery.
   */
  @Query("select ad " + MESSAGE_ACCESS_DESCRIPTOR_RELEASABLE_QUERY)
  List<IAccessDescriptor> findAllMessageAccessDescriptorsByUserUuidAndPendingAndReleasable(String userUuid);


  /**
   * For the given shareIds, return the shareIds for which not all file-nodes in state 3
   * have an access-descriptor of the user with a non-null accessKey.
   */
  @Query("""
          SELECT fn.shareId
          FROM FileNode fn
          WHERE fn.shareId IN :shareIds
            AND fn.state =3\
            AND fn.uuid IS NOT NULL
            AND NOT EXISTS (
              SELECT 1 FROM AccessDescriptor ad
              WHERE ad.accessibleUuid = fn.uuid
                AND ad.userUuid = :userUuid
                AND ad.accessKey IS NOT NULL
            )
          GROUP BY fn.shareId
          """)
  @QueryHints(@QueryHint(name = org.hibernate.annotations.QueryHints.CACHEABLE, value = "true"))
  Set<Long> findShareIdsWithIncompleteFileAccessKeys(List<Long> shareIds, String userUuid);
}
