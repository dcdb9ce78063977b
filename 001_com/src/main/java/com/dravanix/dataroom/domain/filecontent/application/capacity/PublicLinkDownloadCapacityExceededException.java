/*
 * Every place for public-link downloads is taken; the client is told to come back later (503).
 */
package com.dravanix.dataroom.domain.filecontent.application.capacity;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.SERVICE_UNAVAILABLE, reason = "Too many public link downloads at once")
public class PublicLinkDownloadCapacityExceededException extends RuntimeException {

  public PublicLinkDownloadCapacityExceededException() {
    super("Too many public link downloads at once");
  }
}
