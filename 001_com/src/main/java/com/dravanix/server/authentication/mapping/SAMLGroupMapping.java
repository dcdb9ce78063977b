/*
 * Supplies the SAML settings for GroupMapping as a Spring bean. The two flags and the default
 * group names are read from configuration on every call. When overwriting resolves no group, the
 * user falls back to the guest group if it exists.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.usergroup.IUserGroupManager;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component("samlGroupMapping")
public class SAMLGroupMapping extends GroupMapping {

  /**
   * Holds the same config service instance that is also passed to the superclass.
   */
  private final LoadConfigService loadConfigService;

  public SAMLGroupMapping(
      @Lazy @Qualifier("userGroupManager") IUserGroupManager userGroupManager, LoadConfigService loadConfigService) {
    super(userGroupManager, loadConfigService);
    this.loadConfigService = loadConfigService;
  }

  @Override
  public boolean isMapContextGroups() {
    return loadConfigService.loadValueBooleanPrimitive("dravanix.saml.groups.map.context");
  }

  @Override
  public boolean isOverwriteGroups() {
    return loadConfigService.loadValueBooleanPrimitive("dravanix.saml.groups.overwrite");
  }

  @Override
  public String[] getDefaultGroups() {
    return loadConfigService.loadValueStringArray("dravanix.saml.default.groups");
  }

  @Override
  protected Set<IUserGroup> groupsWhenNothingMaps() {
    // If GROUP_GUEST exists, it becomes the user's only group; if it does not, the result is an
    // empty set and the user keeps no groups.
    return Optional.ofNullable(getUserGroupManager().findUserGroupByIdentifier("GROUP_GUEST"))
      .map(Set::of)
      .orElseGet(Set::of);
  }

}
