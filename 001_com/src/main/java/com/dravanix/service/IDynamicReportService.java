/*
 * Builds and renders the reports of the web UI as HTML, PDF or CSV.
 */
package com.dravanix.service;

import com.dravanix.model.IUser;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Most reports come as a triple. The HTML variant returns its markup as a String, while the PDF
 * and CSV variants write into the caller's OutputStream and return nothing.
 */
public interface IDynamicReportService {

    /**
     * Here the sorting direction and the column to sort by are plain strings, unlike
     * createReportHTML, which takes an IReportColumnMetadata and a boolean.
     */
    String createDeliveryMonthlyReportHTML(long startDate, long endDate, Locale locale, String sortingDirection, String columnToBeSorted);

    void createDeliveryMonthlyReportPDF(long startDate, long endDate, Locale locale, String sortingDirection, String columnToBeSorted, OutputStream os);

    void createDeliveryMonthlyReportCSV(long startDate, long endDate, Locale locale, String sortingDirection, String columnToBeSorted, OutputStream os);

    /**
     * The caller supplies the total entry count. getDeliveryReportTotalEntriesCount takes the same
     * period, page size and user emails.
     */
    String createDeliveryReportHTMLPaginated(List<String> userEmails, long startDate, long endDate, Locale locale, int pageNumber, int pageSize, int totalEntriesCount);

    int getDeliveryReportTotalEntriesCount(long startDate, long endDate, int pageSize, List<String> userEmails);

    void createDeliveryReportPDF(List<String> userEmails, long startDate, long endDate, Locale locale, String sortingDirection, String columnToBeSorted, OutputStream os);

    void createDeliveryReportCSV(List<String> userEmails, long startDate, long endDate, Locale locale, String sortingDirection, String columnToBeSorted, OutputStream os);

    String createUsageReportHTML(IUser user, long startDate, long endDate, Locale locale);

    void createUsageReportPDF(IUser user, long startDate, long endDate, Locale locale, OutputStream os);

    void createUsageReportCSV(IUser user, long startDate, long endDate, Locale locale, OutputStream os);

    String createUsersReportHTML(String userFilter, Locale locale, Boolean showHomeDirs);

    void createUsersReportPDF(String userFilter, Locale locale, Boolean showHomeDirs, OutputStream os);

    void createUsersReportCSV(String userFilter, Locale locale, Boolean showHomeDirs, OutputStream os);

    /**
     * The user activity report takes only a locale, with no period, user or filter.
     */
    String createUserActivityReportHTML(Locale locale);

    void createUserActivityReportPDF(Locale locale, OutputStream os);

    void createUserActivityReportCSV(Locale locale, OutputStream os);

    String createDeliveryDownloadProtocolReportHTML(List<String> userEmails, Locale locale);

    void createDeliveryDownloadProtocolReportPDF(List<String> userEmails, Locale locale, OutputStream os);

    void createDeliveryDownloadProtocolReportCSV(List<String> userEmails, Locale locale, OutputStream os);

    /**
     * Works with any IAbstractReportManager. ReportColumnMetadataUtils.getReportColumnMetadata can
     * look up a column by key name, and it gives null for an unknown key.
     */
    String createReportHTML(IAbstractReportManager manager, Locale locale, int pageNumber, IReportColumnMetadata columnToSort, boolean ascending, long startDate, long endDate);

    /**
     * Unlike the other CSV methods, this one returns an ICachedReportObject, which the caller can
     * still ask for data availability, current page and maximum entries.
     */
    ICachedReportObject createReportCSV(IAbstractReportManager manager, Locale locale, OutputStream os, IReportColumnMetadata columnToSort, boolean ascending, long startDate, long endDate);

    int getReportRowCount(IAbstractReportManager manager);

    /**
     * Has the same parameters as IAbstractReportManager's own page count without a page size, plus
     * the manager.
     */
    int getReportTotalPageCount(IAbstractReportManager manager, long startDate, long endDate);
}
