/*
 * Validates and normalizes the POST form's selection: fromFormFields turns the raw strings into a
 * UUID and UUID sets, and the canonical constructor enforces the rules. parentId must exist, and
 * an explicit contentIds set must be non-empty and must not come with exclusions. Both sets are
 * stored as immutable copies, with contentIds left null to mark the download-all-except scheme.
 */
package com.dravanix.dataroom.domain.filecontent.rest;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The mutually-exclusive selection submitted by the public-link form download:
 *
 * <ul>
 *   <li>an explicit {@code contentIds} set (the "download these" scheme), or</li>
 *   <li>an {@code exceptContentIds} exclude set (the "download-all-except" scheme) when
 *       {@code contentIds} is absent.</li>
 * </ul>
 */
record PublicLinkDownloadSelection(
    UUID parentId,
    Set<UUID> contentIds,
    Set<UUID> exceptContentIds) {

  /**
   * contentIds uses null as the scheme marker, while exceptContentIds must always be a set, where
   * empty means nothing is excluded.
   */
  PublicLinkDownloadSelection(
      final UUID parentId,
      final Set<UUID> contentIds,
      final Set<UUID> exceptContentIds) {
    if (parentId == null) {
      throw new IllegalArgumentException("parentId must be set");
    }
    if (exceptContentIds == null) {
      throw new IllegalArgumentException("exceptContentIds must not be null");
    }
    if (contentIds != null) {
      if (contentIds.isEmpty()) {
        throw new IllegalArgumentException("contentIds must not be empty when present");
      }
      if (!exceptContentIds.isEmpty()) {
        throw new IllegalArgumentException("contentIds and exceptContentIds are mutually exclusive");
      }
    }
    final Set<UUID> contentIdsCopy = contentIds == null ? null : Set.copyOf(contentIds);
    final Set<UUID> exceptContentIdsCopy = Set.copyOf(exceptContentIds);
    this.parentId = parentId;
    this.contentIds = contentIdsCopy;
    this.exceptContentIds = exceptContentIdsCopy;
  }

  /**
   * Builds the selection from the form's three optional string fields.
   */
  static PublicLinkDownloadSelection fromFormFields(
      final String parentId,
      final String contentIds,
      final String exceptContentIds) {
    // Example: contentIds=" u1 , ,u2 " splits into " u1 ", " ", "u2 ", then strips and drops the
    // blank piece, leaving {u1,u2}. An empty contentIds string parses to an empty set and is
    // rejected by the constructor, and a blank parentId becomes null and is rejected as well.
    return new PublicLinkDownloadSelection(
        parentId == null || parentId.isBlank() ? null : UUID.fromString(parentId.strip()),
        contentIds == null ? null : parseIds(contentIds),
        exceptContentIds == null ? Set.of() : parseIds(exceptContentIds));
  }

  /**
   * True for the download-these scheme; the constructor then guarantees contentIds is non-empty
   * and exceptContentIds is empty.
   */
  boolean isExplicitSelection() {
    return contentIds != null;
  }

  /**
   * Duplicate ids collapse into one set entry, and any non-UUID piece throws
   * IllegalArgumentException from UUID.fromString.
   */
  private static Set<UUID> parseIds(final String commaJoinedIds) {
    return Arrays.stream(commaJoinedIds.split(","))
        .map(String::strip)
        .filter(id -> !id.isEmpty())
        .map(UUID::fromString)
        .collect(Collectors.toUnmodifiableSet());
  }
}
