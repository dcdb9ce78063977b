/*
 * Backfills forwarded deliveries for sent trust-network deliveries that lack one, once at startup,
 * and logs how many were filled.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.trust_networks.forwarding.BackfillTrustNetworksForwardedDeliveries;

import lombok.extern.log4j.Log4j2;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Log4j2
@Order(26)
@Component
public class BackfillTrustNetworksForwardedDeliveriesStartupInitializer
  extends BaseOneTimeStartupInitializer {

  private final BackfillTrustNetworksForwardedDeliveries
      backfillTrustNetworksForwardedDeliveries;

  public BackfillTrustNetworksForwardedDeliveriesStartupInitializer(
      LoadConfig loadConfig,
      StoreConfig storeConfig,
      BackfillTrustNetworksForwardedDeliveries backfillTrustNetworksForwardedDeliveries
  ) {
    super(
        loadConfig,
        storeConfig,
        "dravanix.init.backfill.trustnetworks.sent.proxy.deliveries"
    );
    this.backfillTrustNetworksForwardedDeliveries =
        backfillTrustNetworksForwardedDeliveries;
  }

  @Override
  protected void doInit() {
    // The count is only logged and never sets the retry flag, so the key is marked executed after
    // any normal return, including a count of zero; an exception from the backfill propagates out
    // of init and leaves the key unmarked.
    int backfilledDeliveries =
        backfillTrustNetworksForwardedDeliveries
            .backfillSentDeliveriesWithoutForwardedDelivery();
    log.info(
        "Backfilled forwarded deliveries for {} sent trust-network deliveries",
        backfilledDeliveries
    );
  }

}
