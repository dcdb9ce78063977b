/*
 * The delivery figures of one period (a month), one report per scope, with the period's display date.
 */
package com.dravanix.info;

import com.dravanix.model.IDeliveryReport;

import java.util.List;

public interface IDeliveryReportInfo {

    String getFormattedDate();

    List<IDeliveryReport> getReports();
}
