/*
 * A span of time between two epoch-millisecond timestamps, both included. Reports use it for one
 * calendar month, from its first to its last millisecond.
 */
package com.dravanix.server.manager.report.generic;

public record TimePeriod(long startTimestamp, long endTimestamp) {
}
