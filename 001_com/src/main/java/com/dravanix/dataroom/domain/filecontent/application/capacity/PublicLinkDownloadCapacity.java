/*
 * How many public-link downloads may stream at once (setting
 * dravanix.dataroom.publicLink.download.maxConcurrent); a permit is handed out while a place is
 * free.
 */
package com.dravanix.dataroom.domain.filecontent.application.capacity;

import java.util.Optional;
import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PublicLinkDownloadCapacity {

  private final Semaphore places;

  public PublicLinkDownloadCapacity(@Value("${dravanix.dataroom.publicLink.download.maxConcurrent}") int maxConcurrent) {
    this.places = new Semaphore(maxConcurrent);
  }

  public Optional<PublicLinkDownloadPermit> tryAcquire() {
    return places.tryAcquire() ? Optional.of(new PublicLinkDownloadPermit(places)) : Optional.empty();
  }
}
