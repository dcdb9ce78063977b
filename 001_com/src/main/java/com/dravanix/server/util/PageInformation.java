/*
 * The paging a list request asks for: which page (counted from 0), how many entries a page holds,
 * and the attribute and direction to order by. toPageRequest turns it into the PageRequest the
 * repositories take.
 */
package com.dravanix.server.util;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class PageInformation {

    private final int page;
    private final int size;
    private final Sort sort;

    /**
     * A null or negative page is the first page; a null or non-positive count puts every entry on
     * one page. Without an attribute the order is left to the query; the direction is "asc" or
     * "desc" in any case and ascending when missing or unknown.
     */
    public PageInformation(Integer page, Integer count, String orderBy, String sortOrder) {
        boolean unlimited = count == null || count < 1;
        this.size = unlimited ? Integer.MAX_VALUE : count;
        this.page = unlimited || page == null || page < 0 ? 0 : page;
        this.sort = StringUtils.isBlank(orderBy)
                ? Sort.unsorted()
                : Sort.by(Sort.Direction.fromOptionalString(sortOrder).orElse(Sort.Direction.ASC), orderBy.trim());
    }

    public PageRequest toPageRequest() {
        return PageRequest.of(page, size, sort);
    }
}
