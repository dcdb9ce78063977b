/*
 * Where a delivery event happened: on this server, or on a peer server that reported it.
 */
package com.dravanix.secumails.domain.download.model;

public enum Origin {
    LOCAL,
    REMOTE
}
