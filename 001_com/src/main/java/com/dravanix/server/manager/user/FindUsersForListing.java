/*
 * Reads a page of the admin's user list without loading the user entities: the rows come straight
 * from the user table, and the role and group names of the page's users are fetched in batches.
 * Like the entity list, it shows only the users the logged-in administrator may see.
 */
package com.dravanix.server.manager.user;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.persistence.user.UserListRow;
import com.dravanix.server.util.PageInformation;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class FindUsersForListing {

    /**
     * Largest number of user ids sent in one name query.
     */
    static final int ID_CHUNK_SIZE = 1000;

    private final IUserRepository userRepository;
    private final FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    /**
     * The paging arguments are read as findPageOfUsers reads them: the page counted from 0, a
     * null or non-positive count puts every user on one page, and without an attribute the order
     * is left to the query.
     */
    @Transactional(readOnly = true)
    public List<UserListEntry> findPageOfUserListEntries(final Integer page, final Integer count,
                                                         final String orderBy, final String sortOrder) {
        final PageInformation pageInformation = new PageInformation(page, count, orderBy, sortOrder);
        final Set<IUserGroup> groupsWithoutAccess = findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        final Set<IUserGroup> groupsWithRestrictedAccess = findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        final List<UserListRow> rows = userRepository.findAllRowsBy(groupsWithoutAccess, groupsWithRestrictedAccess,
                pageInformation.toPageRequest());
        if (rows.isEmpty()) {
            return List.of();
        }

        final List<Long> userIds = rows.stream().map(UserListRow::id).toList();
        final Map<Long, Set<String>> roleNames = namesByUserId(userIds, userRepository::findRoleAuthoritiesByUserIds);
        final Map<Long, Set<String>> groupNames = namesByUserId(userIds, userRepository::findGroupNamesByUserIds);
        return rows.stream()
                .map(row -> new UserListEntry(row,
                        roleNames.getOrDefault(row.id(), new TreeSet<>()),
                        groupNames.getOrDefault(row.id(), new TreeSet<>())))
                .toList();
    }

    /**
     * The (user id, name) pairs the query gives, collected into sorted name sets per user.
     */
    private static Map<Long, Set<String>> namesByUserId(final List<Long> userIds,
                                                        final Function<Collection<Long>, List<Object[]>> query) {
        final Map<Long, Set<String>> namesByUserId = new HashMap<>();
        for (final List<Long> chunk : ListUtils.partition(userIds, ID_CHUNK_SIZE)) {
            for (final Object[] pair : query.apply(chunk)) {
                namesByUserId.computeIfAbsent((Long) pair[0], _ -> new TreeSet<>()).add((String) pair[1]);
            }
        }
        return namesByUserId;
    }
}
