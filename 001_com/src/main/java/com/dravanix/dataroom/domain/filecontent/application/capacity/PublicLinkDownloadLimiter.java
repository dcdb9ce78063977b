/*
 * Caps how many public-link downloads run at once by holding a capacity permit from before the
 * download is prepared until its body has been streamed. limit takes a permit or throws when none
 * is free, builds the response through the supplier, and hands the permit to holdUntilStreamed.
 * That method wraps the body so the permit is released after writing, and registers an
 * async-completion interceptor that releases it if the body never runs. A shared AtomicBoolean
 * decides which of the two does the release.
 */
package com.dravanix.dataroom.domain.filecontent.application.capacity;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.request.async.CallableProcessingInterceptor;
import org.springframework.web.context.request.async.WebAsyncUtils;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
@RequiredArgsConstructor
public class PublicLinkDownloadLimiter {

  static final String ASYNC_INTERCEPTOR_KEY =
      PublicLinkDownloadLimiter.class.getName();

  private final PublicLinkDownloadCapacity capacity;

  public ResponseEntity<StreamingResponseBody> limit(
      final Supplier<ResponseEntity<StreamingResponseBody>> download) {
    // An empty result from tryAcquire means capacity is exhausted; the exception is thrown before
    // the supplier runs, so no download work starts for a rejected request.
    final var permit = capacity.tryAcquire()
        .orElseThrow(PublicLinkDownloadCapacityExceededException::new);
    try {
      return holdUntilStreamed(permit, download.get());
    } catch (final RuntimeException e) {
      permit.release();
      throw e;
    }
  }

  private ResponseEntity<StreamingResponseBody> holdUntilStreamed(
      final PublicLinkDownloadPermit permit,
      final ResponseEntity<StreamingResponseBody> response) {
    final var body = response.getBody();
    // A response without a body has nothing to stream, so the permit is freed at once.
    if (body == null) {
      permit.release();
      return response;
    }

    final AtomicBoolean claimed = new AtomicBoolean(false);
    releaseOnAsyncCompletion(permit, claimed);

    final StreamingResponseBody streamingBody = outputStream -> {
      // Whichever side flips claimed from false to true first owns the release; if the interceptor
      // already ran, the body is not written at all.
      if (!claimed.compareAndSet(false, true)) {
        return;
      }
      try {
        body.writeTo(outputStream);
      } finally {
        permit.release();
      }
    };
    // Status and headers are copied unchanged; only the body is swapped for the wrapping one.
    return ResponseEntity.status(response.getStatusCode())
        .headers(response.getHeaders())
        .body(streamingBody);
  }

  // Releases the permit when async request processing completes without the body
  // having been written. The shared flag ensures the permit is released only once.
  // Skipped for non-servlet requests.
  private void releaseOnAsyncCompletion(
      final PublicLinkDownloadPermit permit, final AtomicBoolean claimed) {
    if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs)) {
      return;
    }
    WebAsyncUtils.getAsyncManager(attrs.getRequest())
        .registerCallableInterceptor(ASYNC_INTERCEPTOR_KEY, new CallableProcessingInterceptor() {
          @Override
          public <T> void afterCompletion(final NativeWebRequest request, final Callable<T> task) {
            // After a normal write, claimed is already true, so this does nothing; it releases
            // only when the body was never started.
            if (claimed.compareAndSet(false, true)) {
              permit.release();
            }
          }
        });
  }
}
