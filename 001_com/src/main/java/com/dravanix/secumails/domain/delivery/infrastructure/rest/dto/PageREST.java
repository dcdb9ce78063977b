/*
 * Paging figures as the REST API returns them.
 */
package com.dravanix.secumails.domain.delivery.infrastructure.rest.dto;

import com.dravanix.secumails.domain.delivery.application.dto.PageDto;

public record PageREST(int number, int size, long totalElements, int totalPages) {

    public static PageREST from(PageDto page) {
        return new PageREST(page.number(), page.size(), page.totalElements(), page.totalPages());
    }
}
