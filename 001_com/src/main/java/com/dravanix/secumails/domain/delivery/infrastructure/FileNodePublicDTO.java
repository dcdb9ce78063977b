/*
 * What a sender learns about a file registered in a delivery share: its uuid, name, length and
 * the number of segments it has.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import lombok.Builder;

@Builder
public record FileNodePublicDTO(String uuid, String name, long contentLength, int totalSegments) {
}
