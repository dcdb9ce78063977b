/*
 * Serves unauthenticated public-link downloads of folder contents as streamed responses, and every
 * endpoint answers an empty 404 while the release flag is off. The two GET mappings share one path
 * and are told apart by which parameters are present. With contentIds present and exceptContentIds
 * absent, the request gets an explicit download. With contentIds absent, it gets the whole parent
 * minus optional exclusions. The POST form variant parses raw strings through
 * PublicLinkDownloadSelection and dispatches to the same two PublicLinkContentDownload calls, and
 * the token is always wrapped in PublicLinkTokenValue first.
 */
package com.dravanix.dataroom.domain.filecontent.rest;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.dataroom.domain.access.publiclink.model.PublicLinkTokenValue;
import com.dravanix.dataroom.domain.filecontent.application.PublicLinkContentDownload;

import java.util.Collection;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping("/api/dataroom/v1/publiclink")
@RequiredArgsConstructor
public class PublicLinkDownloadController {
  /**
   * Request parameter names are reused in both the binding annotations and the params routing
   * conditions, so the two cannot drift apart.
   */
  static final String PARENT_ID_PARAMETER = "parentId";
  static final String CONTENT_IDS_PARAMETER = "contentIds";
  static final String EXCEPT_CONTENT_IDS_PARAMETER = "exceptContentIds";

  private final ReleaseFlagResolver releaseFlagResolver;
  private final PublicLinkContentDownload publicLinkContentDownload;


  /**
   * Downloads the explicitly selected {@code contentIds} (files or sub-folders) in {@code
   * parentId}.
   *
   * <p>Unauthenticated. Presence of {@code contentIds} switches the endpoint to the "download
   * these" scheme.
   */
  @GetMapping(path = "/{token}/download", params = {
      CONTENT_IDS_PARAMETER, "!" + EXCEPT_CONTENT_IDS_PARAMETER
  })
  @PreAuthorize("permitAll")
  public ResponseEntity<StreamingResponseBody> downloadContentInParent(
      @PathVariable String token,
      @RequestParam(name = PARENT_ID_PARAMETER) UUID parentId,
      @RequestParam(name = CONTENT_IDS_PARAMETER) Collection<UUID> contentIds) {
    // With the flag off the caller gets an empty 404 instead of a download; every handler repeats
    // this same check.
    if (!releaseFlagResolver.isReleaseFlagEnabled("dravanix.releaseFlags.dataroom.publicLinkSharing.enabled")) {
      return ResponseEntity.notFound().build();
    }

    // Spring has already converted parentId and each contentIds entry to UUID. A request carrying
    // both contentIds and exceptContentIds matches neither GET mapping because of the params
    // conditions.
    return publicLinkContentDownload.download(
        PublicLinkTokenValue.from(token),
        parentId,
        contentIds);
  }

  /**
   * Downloads {@code parentId} in its entirety, minus the optional {@code exceptContentIds}.
   *
   * <p>Unauthenticated. {@code exceptContentIds} may be absent (then the whole folder is
   * downloaded).
   */
  @GetMapping(path = "/{token}/download", params = {
      "!" + CONTENT_IDS_PARAMETER
  })
  @PreAuthorize("permitAll")
  public ResponseEntity<StreamingResponseBody> downloadInParent(
      @PathVariable String token,
      @RequestParam(name = PARENT_ID_PARAMETER) UUID parentId,
      @RequestParam(name = EXCEPT_CONTENT_IDS_PARAMETER, required = false)
      Collection<UUID> exceptContentIds) {
    if (!releaseFlagResolver.isReleaseFlagEnabled("dravanix.releaseFlags.dataroom.publicLinkSharing.enabled")) {
      return ResponseEntity.notFound().build();
    }

    // exceptContentIds is null here when the parameter is absent, whereas the form path passes an
    // empty set, so downloadAllExcept receives either form for "exclude nothing".
    return publicLinkContentDownload.downloadAllExcept(
        PublicLinkTokenValue.from(token),
        parentId,
        exceptContentIds);
  }

  /**
   * Form-driven public-link download ({@code application/x-www-form-urlencoded}). The
   * mutually-exclusive selection, either {@code contentIds} (the "download these" scheme) or
   * {@code exceptContentIds} (the "download-all-except" scheme), is interpreted according to
   * which parameter is present; an invalid or conflicting selection yields a bad request.
   */
  @PostMapping(path = "/{token}/download", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  @PreAuthorize("permitAll")
  public ResponseEntity<StreamingResponseBody> downloadViaForm(
      @PathVariable String token,
      @RequestParam(name = PARENT_ID_PARAMETER, required = false) String parentId,
      @RequestParam(name = CONTENT_IDS_PARAMETER, required = false) String contentIds,
      @RequestParam(name = EXCEPT_CONTENT_IDS_PARAMETER, required = false)
      String exceptContentIds) {
    // Every form field is bound as a plain String, so no UUID parsing happens before this check,
    // and a disabled flag yields 404 even for malformed input.
    if (!releaseFlagResolver.isReleaseFlagEnabled("dravanix.releaseFlags.dataroom.publicLinkSharing.enabled")) {
      return ResponseEntity.notFound().build();
    }

    final PublicLinkDownloadSelection selection;
    // Each of these becomes an empty 400 through an IllegalArgumentException, the type
    // UUID.fromString also throws: a missing or blank parentId, an empty contentIds list, both
    // selections at once, or any malformed UUID.
    try {
      selection = PublicLinkDownloadSelection.fromFormFields(parentId, contentIds, exceptContentIds);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }

    final PublicLinkTokenValue publicLinkTokenValue = PublicLinkTokenValue.from(token);
    // Example: contentIds="u1,u2" goes to download with {u1,u2}. With contentIds absent and
    // exceptContentIds="u3", it goes to downloadAllExcept with {u3}. With both absent, it goes to
    // downloadAllExcept with an empty set, meaning the whole folder.
    return selection.isExplicitSelection()
        ? publicLinkContentDownload.download(
        publicLinkTokenValue,
        selection.parentId(),
        selection.contentIds())
        : publicLinkContentDownload.downloadAllExcept(
            publicLinkTokenValue,
            selection.parentId(),
            selection.exceptContentIds());
  }

}
