/*
 * A file node's uuid with the bytes transferred for it, summed over its segments.
 */
package com.dravanix.server.persistence.node;

public record FileNodeTransferLength(String fileNodeUuid, long transferLength) {
}
