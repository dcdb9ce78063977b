/*
 * Base of the dynamic report service implementation.
 */
package com.dravanix.server.service;

import com.dravanix.service.IDynamicReportService;

public abstract class DefaultDynamicReportServiceImpl implements IDynamicReportService {
}
