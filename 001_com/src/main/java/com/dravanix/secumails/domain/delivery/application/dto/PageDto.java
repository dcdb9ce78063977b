/*
 * Paging figures of a list result: page number (from 0), page size, and the totals of the query.
 */
package com.dravanix.secumails.domain.delivery.application.dto;

public record PageDto(int number, int size, long totalElements, int totalPages) {
}
