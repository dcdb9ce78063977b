/*
 * Everything a report build was asked for: the user it is for, the period, the user filter, the
 * sort (direction and column heading, or the pageable's sort), the locale, the user e-mails, the
 * page, the row limit and whether the whole report is wanted.
 */
package com.dravanix.server.manager.report.generic;

import com.dravanix.model.IUser;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;

import java.util.List;
import java.util.Locale;

import lombok.Getter;

import org.springframework.context.MessageSource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Getter
public class ReportRequestTransferObject {

    private final IUser user;
    private final long startDate;
    private final long endDate;
    private final String userFilter;
    private final Boolean sortingAscending;
    private final String columnToBeSorted;
    private final Boolean showUserHomeDirs;
    private final Locale locale;
    private final List<String> userEmails;
    private final String filter2;
    private final String filter3;
    private final MessageSource messageSource;
    private final String title;
    private Pageable pageable;
    private final int maxEntries;
    private final boolean fullReport;
    /** Data field of the column to sort by, set by translateColumnNames. */
    private String sortField;

    public ReportRequestTransferObject(IUser user, long startDate, long endDate, String userFilter, Boolean sortingAscending,
            String columnToBeSorted, Boolean showUserHomeDirs, Locale locale, List<String> userEmails, String filter2,
            String filter3, MessageSource messageSource, String title, Pageable pageable, int maxEntries, boolean fullReport) {
        this.user = user;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userFilter = userFilter;
        this.sortingAscending = sortingAscending;
        this.columnToBeSorted = columnToBeSorted;
        this.showUserHomeDirs = showUserHomeDirs;
        this.locale = locale;
        this.userEmails = userEmails == null ? List.of() : userEmails;
        this.filter2 = filter2;
        this.filter3 = filter3;
        this.messageSource = messageSource;
        this.title = title;
        this.pageable = pageable;
        this.maxEntries = maxEntries;
        this.fullReport = fullReport;
    }

    public ReportRequestTransferObject(IUser user, long startDate, long endDate, String userFilter, Boolean sortingAscending,
            String columnToBeSorted, Boolean showUserHomeDirs, Locale locale, List<String> userEmails, String filter2,
            String filter3, MessageSource messageSource, String title, int maxEntries) {
        this(user, startDate, endDate, userFilter, sortingAscending, columnToBeSorted, showUserHomeDirs, locale, userEmails,
                filter2, filter3, messageSource, title, null, maxEntries, false);
    }

    public ReportRequestTransferObject(IUser user, long startDate, long endDate, String userFilter, Boolean sortingAscending,
            String columnToBeSorted, Boolean showUserHomeDirs, Locale locale, List<String> userEmails, String filter2,
            String filter3, MessageSource messageSource, String title) {
        this(user, startDate, endDate, userFilter, sortingAscending, columnToBeSorted, showUserHomeDirs, locale, userEmails,
                filter2, filter3, messageSource, title, 0);
    }

    /**
     * Maps the sort the request names onto the report's data fields: a column heading (localized
     * title or sort button label) becomes its field, and pageable sort keys naming a column's
     * message code become that column's field.
     */
    public void translateColumnNames(List<DynamicReportColumnDefinitionMetaData> metaData) {
        if (columnToBeSorted != null && !columnToBeSorted.isBlank() && messageSource != null) {
            String field = ReportUtil.getColumnFieldFromColumnHeading(columnToBeSorted, messageSource, locale, metaData);
            sortField = field.isEmpty() ? null : field;
        }
        if (pageable != null && pageable.getSort().isSorted()) {
            List<Sort.Order> orders = pageable.getSort().stream().map(order -> metaData.stream()
                    .filter(c -> c.getMessageCode().equals(order.getProperty()) || c.getField().equals(order.getProperty()))
                    .findFirst().map(c -> order.withProperty(c.getField())).orElse(order)).toList();
            pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by(orders));
            if (sortField == null) {
                sortField = orders.getFirst().getProperty();
            }
        }
    }

    /** Direction of the requested sort: the explicit flag, else the pageable's first order, else ascending. */
    public boolean isAscending() {
        if (sortingAscending != null) {
            return sortingAscending;
        }
        return pageable == null || pageable.getSort().stream().findFirst().map(Sort.Order::isAscending).orElse(true);
    }
}
