/*
 * Raises the stored VaaS max file size from the former default to the new one, once at startup,
 * and leaves any other value alone. Every failure is logged rather than thrown, and the retry flag
 * is never set, so the base class marks the key executed even when the raise did not happen.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.util.FileUtil;

import io.vavr.control.Either;

import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Log4j2
@Order(28)
@Component
public class IncreaseVaasMaxFilesizeStartupInitializer
  extends BaseOneTimeStartupInitializer {

  private static final String FORMER_DEFAULT = "150MB";
  private static final String NEW_DEFAULT = "500MB";
  private static final ConfigKey VAAS_MAX_FILESIZE =
      ConfigKey.of("dravanix.reviewing.provider.vaas.max.filesize");

  /**
   * Kept here because the base class holds its own copies privately.
   */
  private final LoadConfig loadConfig;
  private final StoreConfig storeConfig;

  public IncreaseVaasMaxFilesizeStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig
  ) {
    super(
        loadConfig,
        storeConfig,
        "dravanix.init.increase.vaas.max.filesize.to.500mb"
    );
    this.loadConfig = loadConfig;
    this.storeConfig = storeConfig;
  }

  @Override
  protected void doInit() {
    // Best-effort: failures are logged and the stored value is left unchanged.
    try {
      Either<?, Config> current = loadConfig.load(VAAS_MAX_FILESIZE);
      if (Result.hasFailed(current)) {
        log.error(
            "Cannot read VaaS max file size [{}]; leaving it unchanged. "
                + "Set it manually if the larger limit is required.",
            Result.getFailure(current)
        );
        return;
      }

      // Values are compared as parsed byte counts rather than strings, so any spelling that
      // FileUtil parses to the same count as 150MB qualifies.
      String currentValue = Result.getSuccess(current).convert().asString();
      boolean atFormerDefault =
          FileUtil.parseToBytes(currentValue) == FileUtil.parseToBytes(FORMER_DEFAULT);
      // Any other value, larger or smaller, is kept as it is.
      if (!atFormerDefault) {
        log.info(
            "VaaS max file size is not the former default; leaving it unchanged."
        );
        return;
      }
      Optional<?> storeError = storeConfig.storeValue(VAAS_MAX_FILESIZE, NEW_DEFAULT);
      if (storeError.isPresent()) {
        log.error(
            "Failed to raise VaaS max file size to [{}] [{}]; leaving the stored "
                + "value unchanged. Set it manually if the larger limit is required.",
            NEW_DEFAULT,
            storeError.get()
        );
        return;
      }
      log.info(
          "Raised VaaS max file size from [{}] to [{}].",
          FORMER_DEFAULT,
          NEW_DEFAULT
      );
    } catch (RuntimeException storageError) {
      // Covers runtime exceptions from loading, parsing or storing; because doInit still returns
      // normally, this run is recorded as executed and the raise is not retried, hence the advice
      // to set the value manually.
      log.error(
          "Failed to raise VaaS max file size to [{}]; leaving the stored value "
              + "unchanged. Set it manually if the larger limit is required.",
          NEW_DEFAULT,
          storageError
      );
    }
  }

}
