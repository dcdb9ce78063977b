/*
 * A place among the public-link downloads that may run at once; releasing it more than once frees
 * the place only once.
 */
package com.dravanix.dataroom.domain.filecontent.application.capacity;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicLinkDownloadPermit {

  private final Semaphore places;
  private final AtomicBoolean released = new AtomicBoolean();

  PublicLinkDownloadPermit(Semaphore places) {
    this.places = places;
  }

  public void release() {
    if (released.compareAndSet(false, true)) {
      places.release();
    }
  }
}
