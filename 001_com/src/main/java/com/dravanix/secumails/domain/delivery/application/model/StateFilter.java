/*
 * States a delivery list can be narrowed to; NOT_DOWNLOADED keeps the deliveries a recipient has
 * not consumed yet.
 */
package com.dravanix.secumails.domain.delivery.application.model;

public enum StateFilter {
    NOT_DOWNLOADED
}
