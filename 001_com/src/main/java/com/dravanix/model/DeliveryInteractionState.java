/*
 * Whether the recipient has taken in a delivery: a delivery counts as consumed once its files
 * were downloaded or a peer reported that they were.
 */
package com.dravanix.model;

public enum DeliveryInteractionState {
    NOT_CONSUMED,
    CONSUMED
}
