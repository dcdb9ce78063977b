/*
 * Exercises PublicLinkDownloadLimiter against its PublicLinkDownloadCapacity bean. Each test first
 * takes all but one place directly with tryAcquire, leaving exactly one for the limiter. A second
 * limited call or a further acquire then shows whether that last place is still held or was given
 * back. The capacity bean is shared across the test context, so each test releases every permit it
 * took before it ends.
 */
package com.dravanix.dataroom.domain.filecontent;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dravanix.IntegrationTest;
import com.dravanix.dataroom.domain.filecontent.application.capacity.PublicLinkDownloadCapacity;
import com.dravanix.dataroom.domain.filecontent.application.capacity.PublicLinkDownloadCapacityExceededException;
import com.dravanix.dataroom.domain.filecontent.application.capacity.PublicLinkDownloadLimiter;
import com.dravanix.dataroom.domain.filecontent.application.capacity.PublicLinkDownloadPermit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Public-link downloads hold one of the configured places from the start of the download until
 * its body is streamed; with every place taken, a further download is refused before it starts.
 */
class PublicLinkDownloadLimiterTest extends IntegrationTest {

    @Autowired
    private PublicLinkDownloadLimiter limiter;
    @Autowired
    private PublicLinkDownloadCapacity capacity;
    /**
     * The same configured limit the capacity bean works with, read here so the tests fill it
     * exactly.
     */
    @Value("${dravanix.dataroom.publicLink.download.maxConcurrent}")
    private int maxConcurrent;

    @Test
    void aDownloadHoldsItsPlaceUntilStreamedAndAFullCapacityRefusesTheNext() throws IOException {
        // maxConcurrent minus one places are taken; with a limit of 3, two are held here and the
        // limiter call below takes the third.
        List<PublicLinkDownloadPermit> others = takePlaces(maxConcurrent - 1);
        ResponseEntity<StreamingResponseBody> response = limiter.limit(() -> ResponseEntity.ok()
            .header("X-Test", "kept").body(out -> out.write("zip".getBytes(StandardCharsets.UTF_8))));

        AtomicBoolean started = new AtomicBoolean();
        // With no place free the supplier is never run, which started staying false proves;
        // refusal happens before the download begins.
        assertThatThrownBy(() -> limiter.limit(() -> {
            started.set(true);
            return ResponseEntity.ok().build();
        })).isInstanceOf(PublicLinkDownloadCapacityExceededException.class);
        assertThat(started).isFalse();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Writing the body is what gives the place back; the header set on the inner response
        // survives the limiter's wrapping.
        response.getBody().writeTo(body);
        assertThat(body.toString(StandardCharsets.UTF_8)).isEqualTo("zip");
        assertThat(response.getHeaders().getFirst("X-Test")).isEqualTo("kept");
        // Streaming freed the place again.
        Optional<PublicLinkDownloadPermit> freed = capacity.tryAcquire();
        assertThat(freed).isPresent();
        freed.get().release();
        others.forEach(PublicLinkDownloadPermit::release);
    }

    @Test
    void aFailingOrBodilessDownloadGivesItsPlaceBack() {
        List<PublicLinkDownloadPermit> others = takePlaces(maxConcurrent - 1);
        // A supplier that throws has its exception passed through unchanged to the caller.
        assertThatThrownBy(() -> limiter.limit(() -> {
            throw new IllegalStateException("parent unknown");
        })).isInstanceOf(IllegalStateException.class);
        // A 404 without a body comes back as is and also frees its place at once.
        assertThat(limiter.limit(() -> ResponseEntity.notFound().build()).getStatusCode().value()).isEqualTo(404);

        // Afterwards exactly one place is free: the first acquire succeeds, the next one is empty.
        Optional<PublicLinkDownloadPermit> last = capacity.tryAcquire();
        assertThat(last).isPresent();
        assertThat(capacity.tryAcquire()).isEmpty();
        last.get().release();
        others.forEach(PublicLinkDownloadPermit::release);
    }

    /**
     * orElseThrow fails the test at once if fewer places are free than asked for.
     */
    private List<PublicLinkDownloadPermit> takePlaces(int count) {
        List<PublicLinkDownloadPermit> permits = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            permits.add(capacity.tryAcquire().orElseThrow());
        }
        return permits;
    }
}
