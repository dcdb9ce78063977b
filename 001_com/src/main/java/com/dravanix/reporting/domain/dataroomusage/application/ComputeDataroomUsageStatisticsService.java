/*
 * Computes the data room usage statistics in one read-only transaction.
 */
package com.dravanix.reporting.domain.dataroomusage.application;

import com.dravanix.reporting.domain.dataroomusage.model.DataroomUsageStatistics;
import com.dravanix.reporting.domain.dataroomusage.model.UsageStatistics;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hands the computation to the injected UsageStatistics source; the service adds only the
 * transaction boundary around it.
 */
@Service
@RequiredArgsConstructor
public class ComputeDataroomUsageStatisticsService {

    private final UsageStatistics usageStatistics;

    @Transactional(readOnly = true)
    public DataroomUsageStatistics compute() {
        // Every query the source runs inside compute() joins this one transaction, so all of them
        // read within it.
        return usageStatistics.compute();
    }
}
