/*
 * Kinds of server events that the transfer layer publishes.
 */
package com.dravanix.model;

public enum Event {
    UPLOADFINISHED
}
