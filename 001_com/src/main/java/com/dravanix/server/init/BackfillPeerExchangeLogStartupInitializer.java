/*
 * Backfills the peer exchange log once at startup, and retries on later startups until the
 * backfill reports success.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Log4j2
@Order(27)
@Component
public class BackfillPeerExchangeLogStartupInitializer
  extends BaseOneTimeStartupInitializer {

  private final BackfillPeerExchangeLog backfillPeerExchangeLog;

  public BackfillPeerExchangeLogStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig,
      BackfillPeerExchangeLog backfillPeerExchangeLog
  ) {
    super(
        loadConfig,
        storeConfig,
        "dravanix.init.backfill.peer.exchange.log"
    );
    this.backfillPeerExchangeLog = backfillPeerExchangeLog;
  }

  @Override
  protected void doInit() {
    // run() returns true on success; a false result sets the retry flag, which stops the base
    // class from marking the key executed.
    setShouldRetryOnNextStartup(!backfillPeerExchangeLog.run());
  }

}
