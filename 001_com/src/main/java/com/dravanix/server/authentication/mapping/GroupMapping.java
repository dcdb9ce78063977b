/*
 * Decides which groups a user holds after an external SAML/LDAP login. Subclasses supply three
 * settings, and map picks one branch from them: overwrite replaces the whole group set; context
 * mapping fills only a user with no groups; otherwise a new user gets the default groups. Group
 * names from the provider context or the default list are resolved through userGroupManager, and
 * names with no match are logged and dropped. The settings are read on every call, and the only
 * shared state is the two injected collaborators.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
@Log4j2
public abstract class GroupMapping {

  @Getter(AccessLevel.PUBLIC)
  private final IUserGroupManager userGroupManager;

  @Getter(AccessLevel.PUBLIC)
  private final LoadConfigService loadConfigService;

  protected abstract boolean isMapContextGroups();

  protected abstract boolean isOverwriteGroups();

  protected abstract String[] getDefaultGroups();

  /**
   * Replaces the user's groups when overwriting is configured, otherwise adds the context groups to a user
   * without groups, or the default groups to a new user.
   */
  public void map(IProviderContext providerContext, User user, boolean newUser) {
    // Overwriting takes precedence over context mapping. When overwriting, isMapContextGroups only
    // chooses where the replacement set comes from, inside overwriteGroups.
    if (isOverwriteGroups()) {
      overwriteGroups(user, providerContext.getGroups());
    } else if (isMapContextGroups()) {
      // A user who already holds any group is left untouched, so context groups are applied only
      // once, to a user who starts empty.
      if (CollectionUtils.isEmpty(user.getGroups())) {
        mapContextGroupsToUser(user, providerContext.getGroups());
      }
    } else {
      // Existing users never receive default groups through this branch.
      if (newUser) {
        mapDefaultGroupsToUser(user);
      }
    }
  }

  public void mapDefaultGroupsToUser(User user) {
    // Iterates in configured order, and the name check keeps a group the user already has from
    // being added twice.
    defaultGroups(user).forEach((groupName, group) -> {
      if (!user.isMemberOfGroup(groupName)) {
        log.debug("Added group {} to user [{}]", groupName, user.getUuid());
        user.addGroup(group);
      }
    });
  }

  /**
   * Looks up the configured default groups by identifier; names without a matching group are logged and skipped.
   *
   * @param user The user the groups are mapped to
   */
  private Map<String, IUserGroup> defaultGroups(User user) {
    log.info("Mapping #{} default group(s) to user [{}]", getDefaultGroups().length, user.getUuid());
    // LinkedHashMap keeps the configured order, and a name listed twice collapses into one entry
    // because put replaces the same key.
    Map<String, IUserGroup> groups = new LinkedHashMap<>();
    Arrays.stream(getDefaultGroups()).forEach(groupName -> {
      IUserGroup group = userGroupManager.findUserGroupByIdentifier(groupName);
      if (group == null) {
        log.error("Default group name '{}' not found.", groupName);
      } else {
        groups.put(groupName, group);
      }
    });
    return groups;
  }

  private void overwriteGroups(User user, List<String> groups) {
    log.info("Re-mapping SAML/LDAP context groups of user [{}]", user.getUuid());

    // The HashSet drops duplicates, for example the same context group name sent twice. Context
    // groups are used when context mapping is on, otherwise the resolved default groups.
    Set<IUserGroup> newGroups = new HashSet<>(isMapContextGroups() ? contextGroups(user, groups) : defaultGroups(user).values());
    // The fallback applies only when nothing resolved. With the base hook that set is empty, so
    // the user ends up with no groups.
    if (newGroups.isEmpty()) {
      newGroups.addAll(groupsWhenNothingMaps());
    }

    // Replaces the whole set, so any group the user held before and that did not map again is
    // removed.
    user.setGroups(newGroups);
  }

  /**
   * Subclass hook for the overwrite fallback; the base version adds nothing.
   */
  protected Set<IUserGroup> groupsWhenNothingMaps() {
    return Set.of();
  }

  /**
   * Log context groups that cannot be matched.
   *
   * @param user            The user.
   * @param unmappableGroups The unmappable groups.
   */
  private void logUnmappableGroups(User user, List<String> unmappableGroups) {
    // Skips the log entirely when every name matched; only the count is logged, not the names.
    if (unmappableGroups.isEmpty()) {
      return;
    }

    log.info(
      "#{} SAML/LDAP context group(s) could not be mapped for user [{}] because no matching DRAVANIX "
          + "group exists. Create the DRAVANIX group(s) if they should be mapped.",
      unmappableGroups.size(),
      user.getUuid());
  }

  /**
   * Adds the matching context groups to the user.
   */
  private void mapContextGroupsToUser(User user, List<String> contextGroups) {
    List<IUserGroup> groups = contextGroups(user, contextGroups);
    groups.forEach(user::addGroup);
  }

  /**
   * Resolves the non-empty context group names to existing groups; unknown names are logged.
   *
   * @param user The user the groups are mapped to
   */
  private List<IUserGroup> contextGroups(User user, List<String> contextGroups) {
    log.info("Mapping #{} SAML/LDAP context group(s) to user [{}]", contextGroups.size(), user.getUuid());

    List<String> unmappableGroups = new ArrayList<>();
    List<IUserGroup> mappedGroups = new ArrayList<>();

    // Null and empty names are filtered out before lookup, so they are neither mapped nor counted
    // as unmappable.
    contextGroups.stream().filter(StringUtils::isNotEmpty).forEach(groupName -> {
      IUserGroup group = userGroupManager.findUserGroupByIdentifier(groupName);
      if (group == null) {
        unmappableGroups.add(groupName);
      } else if (!shouldSkipRootGroupMapping(groupName, user)) {
        mappedGroups.add(group);
      }
    });

    logUnmappableGroups(user, unmappableGroups);
    return mappedGroups;
  }

  private boolean shouldSkipRootGroupMapping(String groupName, User user) {
    // Boolean.TRUE.equals treats a missing (null) setting as false, so root mapping is skipped
    // only when the setting is explicitly true.
    if (Boolean.TRUE.equals(loadConfigService.loadValueBoolean("dravanix.skip.root.group.mapping")) 
        && "GROUP_ROOT".equals(groupName)) {
      log.debug("Skipping mapping of root group '{}' to user [{}]", groupName, user.getUuid());
      return true;
    }
    return false;
  }

}
