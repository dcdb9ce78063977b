/*
 * Same one-time flow as its parent, but init runs inside a Spring transaction.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import org.springframework.transaction.annotation.Transactional;

@Log4j2
public abstract class BaseTransactionalOneTimeStartupInitializer
  extends BaseOneTimeStartupInitializer {

  @Override
  protected abstract void doInit() throws IOException;

  protected BaseTransactionalOneTimeStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig,
      String enabledConfigKey
  ) {
    super(loadConfig, storeConfig, enabledConfigKey);
  }

  /**
   * Rolls back on IOException as well as on Spring's default unchecked exceptions; the annotation
   * only takes effect when init is called through the Spring proxy.
   */
  @Override
  @Transactional(rollbackFor = IOException.class)
  public void init() throws IOException {
    initializeOneTimeStartup();
  }

}
