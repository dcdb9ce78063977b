/*
 * Selects users of one group whose chosen timestamp is older than a threshold, as cleanup
 * candidates. The three queries are assembled from shared JPQL constants. These are a filter that
 * drops system users and members of higher-priority groups, a scope clause driven by
 * CleanupCandidateScope, and a keyset condition. Callers page by passing back the last candidate's
 * timestamp and id, starting from START_TIMESTAMP and START_ID.
 */
package com.dravanix.server.persistence.user;

import com.dravanix.server.model.User;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface IUserCleanupRepository extends Repository<User, Long> {

    /**
     * With Long.MIN_VALUE every real timestamp compares greater, so the first page starts at the
     * earliest candidate.
     */
    long START_TIMESTAMP = Long.MIN_VALUE;
    long START_ID = 0L;

    String CANDIDATE_FILTER =
            "and u.systemUser = false and u.systemManagedUser = false "
            + "and not exists (select 1 from u.groups higherGroup where higherGroup.uuid in :higherPriorityGroupUuids) ";

    /**
     * SpEL resolving to the enum constant's name, so the JPQL compares the scope as a string
     * against the literal names below.
     */
    String SCOPE_NAME = ":#{#scope.name()}";
    /**
     * Ends unclosed: each query appends its own timestamp expression and two closing parentheses.
     * Enabled users always pass, a reminder value <= 0 counts as never sent, and under
     * ENABLED_OR_DUE_REMINDER a reminder older than the evaluated timestamp also passes.
     */
    String CANDIDATE_SCOPE = "and (u.enabled = true " +
            "or " + SCOPE_NAME + " = 'ALL' " +
            "or (" + SCOPE_NAME + " in ('ENABLED_OR_UNSENT_REMINDER', 'ENABLED_OR_DUE_REMINDER') and u.lastCleanupReminderSent <= 0) " +
            "or (" + SCOPE_NAME + " = 'ENABLED_OR_DUE_REMINDER' and u.lastCleanupReminderSent < ";


    /**
     * A zero value falls back to the creation date, so a user who never logged in is judged by
     * creation; LAST_ENABLED applies the same fallback.
     */
    String CURRENT_LOGIN_DATE = "(CASE WHEN u.currentLoginDate = 0 THEN u.createdDate ELSE u.currentLoginDate END)";
    String LAST_ENABLED = "(CASE WHEN u.lastEnabled = 0 THEN u.createdDate ELSE u.lastEnabled END)";
    String CREATED_DATE = "u.createdDate";

    String SELECT_CANDIDATE = "select new com.dravanix.server.persistence.user.CleanupCandidate(u.uuid, ";
    /**
     * Closes the constructor call opened by SELECT_CANDIDATE, after the timestamp expression each
     * query inserts, so the candidate carries the same value used for filtering and ordering.
     */
    String FROM_GROUP = ", u.id) from User u join u.groups g "
            + "where g.uuid = :userGroupUuid "
            + CANDIDATE_FILTER;

    // Keyset paging: candidates ordered by timestamp and id, continuing after (afterTimestamp, afterId).
    // @formatter:off
    @Query(SELECT_CANDIDATE
            + CURRENT_LOGIN_DATE
            + FROM_GROUP
            + CANDIDATE_SCOPE + CURRENT_LOGIN_DATE + ")) "
            + "and " + CURRENT_LOGIN_DATE + " < :threshold "
            + "and (" + CURRENT_LOGIN_DATE + " > :afterTimestamp or (" + CURRENT_LOGIN_DATE + " = :afterTimestamp and u.id > :afterId)) "
            + "order by " + CURRENT_LOGIN_DATE + " asc, u.id asc")
    List<CleanupCandidate> findUsersCurrentLoginDateBeforeThreshold(String userGroupUuid,
                                                                    long threshold,
                                                                    CleanupCandidateScope scope,
                                                                    Collection<String> higherPriorityGroupUuids,
                                                                    long afterTimestamp, long afterId,
                                                                    Pageable pageable);

    /**
     * Keyset example: after candidate (1000, 7), the next page holds creation date 1000 with id
     * above 7, or any later creation date.
     */
    @Query(SELECT_CANDIDATE + CREATED_DATE
            + FROM_GROUP
            + CANDIDATE_SCOPE + CREATED_DATE + ")) "
            + "and " + CREATED_DATE + " < :threshold "
            + "and (" + CREATED_DATE + " > :afterTimestamp or (" + CREATED_DATE + " = :afterTimestamp and u.id > :afterId)) "
            + "order by " + CREATED_DATE + " asc, u.id asc")
    List<CleanupCandidate> findUsersCreatedBeforeThreshold(String userGroupUuid,
                                                           long threshold,
                                                           CleanupCandidateScope scope,
                                                           Collection<String> higherPriorityGroupUuids,
                                                           long afterTimestamp, long afterId,
                                                           Pageable pageable);

    /**
     * The due-reminder comparison, the threshold, the keyset and the order all use the same
     * LAST_ENABLED expression.
     */
    @Query(SELECT_CANDIDATE + LAST_ENABLED
            + FROM_GROUP
            + CANDIDATE_SCOPE + LAST_ENABLED +")) "
            + "and " + LAST_ENABLED + " < :threshold "
            + "and (" + LAST_ENABLED + " > :afterTimestamp or (" + LAST_ENABLED + " = :afterTimestamp and u.id > :afterId)) "
            + "order by " + LAST_ENABLED + " asc, u.id asc")
    List<CleanupCandidate> findUsersLastEnabledBeforeThreshold(String userGroupUuid,
                                                               long threshold,
                                                               CleanupCandidateScope scope,
                                                               Collection<String> higherPriorityGroupUuids,
                                                               long afterTimestamp, long afterId,
                                                               Pageable pageable);
    // @formatter:on
}
