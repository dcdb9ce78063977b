/*
 * One row of the file activity report: who did what, when, with the recorded details. A bean with
 * getters, as the report's bean data source reads it.
 */
package com.dravanix.server.manager.report.files;

import java.util.Date;

import lombok.Value;

@Value
public class ActivityReportDataRecord {

    String actor;
    Date happenedAt;
    String event;
    String details;
}
