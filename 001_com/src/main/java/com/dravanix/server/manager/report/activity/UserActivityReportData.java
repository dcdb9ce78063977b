/*
 * The user activity report: rows are read from the user repository while the report is filled.
 */
package com.dravanix.server.manager.report.activity;

import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.Getter;

@Getter
public class UserActivityReportData extends CachedReportObject {

    private final IUserRepository userActivityInfoRepository;

    public UserActivityReportData(ReportRequestTransferObject reportRequestTransferObject, IUserRepository userActivityInfoRepository) {
        super(reportRequestTransferObject);
        this.userActivityInfoRepository = userActivityInfoRepository;
    }
}
