/*
 * Runs once at startup inside a transaction and asks the user group manager to enable the
 * SecuRooms user on non-fixed groups, only where that manager finds its dependencies already
 * activated; the base class records completion under the given key.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.server.manager.usergroup.IUserGroupManager;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(16)
@Component
public class AllowAccessToSecuRoomsAsDefaultOnNonFixedGroupsStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {
  /**
   * Filled by setter injection after construction, so it is null in the constructor and usable
   * only once Spring has called the setter.
   */
  IUserGroupManager userGroupManager;

  public AllowAccessToSecuRoomsAsDefaultOnNonFixedGroupsStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig
  ) {
    super(
        loadConfig,
        storeConfig,
        "dravanix.init.allow.access.to.securooms.as.default.on.non.fixed.groups"
    );
  }

  @Override
  protected void doInit() throws IOException {
    userGroupManager.enableSecuRoomsUserOnNonFixedGroupsIfSecuRoomsUserDependenciesAreAlreadyActivated();
  }

  @Autowired
  public void setUserGroupManager(
    @Qualifier("userGroupManager")
    IUserGroupManager userGroupManager
  ) {
    this.userGroupManager = userGroupManager;
  }

}
