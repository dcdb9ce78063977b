/*
 * Guards one-time startup work with a boolean config flag. init reads the flag under the
 * subclass's key and returns early when it is true. Otherwise it runs doInit and then stores true,
 * unless doInit set shouldRetryOnNextStartup, in which case the key stays unset and the work
 * repeats next startup. Read or write failures on the flag abort with IllegalStateException.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.util.Assert;

import io.vavr.control.Either;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.ClassUtils;

@Log4j2
public abstract class BaseOneTimeStartupInitializer
  implements IStartupInitializer {

  private final LoadConfig loadConfig;
  private final StoreConfig storeConfig;

  @Setter(AccessLevel.PROTECTED)
  protected String enabledConfigKey;

  /**
   * Read only after doInit returns, so a subclass sets it from within doInit; true keeps the key
   * unmarked for this run.
   */
  @Setter
  @Getter
  protected boolean shouldRetryOnNextStartup;

  protected BaseOneTimeStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig,
      String enabledConfigKey
  ) {
    this.loadConfig = loadConfig;
    this.storeConfig = storeConfig;
    this.enabledConfigKey = enabledConfigKey;
  }

  @Override
  public void init() throws IOException {
    initializeOneTimeStartup();
  }

  protected void initializeOneTimeStartup() throws IOException {
    Assert.notNullOrEmpty(
        enabledConfigKey,
        "No config key is set. Cannot execute initializer."
    );
    ConfigKey enabledKey = ConfigKey.of(enabledConfigKey);

    if (isExecuted(enabledKey)) {
      return;
    }

    doInit();

    if (shouldRetryOnNextStartup) {
      log.info(
          "Startup initializer {} will retry on next run.",
          initializerName()
      );
      return;
    }

    // Marking happens only after doInit returns normally; if doInit throws, the key stays unset
    // and the whole step runs again on the next startup.
    markExecuted(enabledKey);
    log.info(
        "Set one time startup initializer {} to state executed[{}]",
        initializerName(),
        enabledConfigKey
    );
  }

  protected abstract void doInit() throws IOException;

  private boolean isExecuted(ConfigKey key) {
    Either<?, Config> config = loadConfig.load(key);
    if (Result.hasFailed(config)) {
      throw new IllegalStateException(
          "Cannot read state of one time startup initializer "
              + initializerName() + ": " + Result.getFailure(config)
      );
    }
    return Result.getSuccess(config).convert().asBoolean();
  }

  /**
   * If this store fails after doInit has already done its work, the exception leaves the flag
   * unset and that work is repeated on the next startup.
   */
  private void markExecuted(ConfigKey key) {
    storeConfig.storeValue(key, true)
        .ifPresent(error -> {
          throw new IllegalStateException(
              "Cannot mark one time startup initializer "
                  + initializerName() + " as executed: " + error
          );
        });
  }

  private String initializerName() {
    return ClassUtils.getSimpleName(getClass());
  }

}
