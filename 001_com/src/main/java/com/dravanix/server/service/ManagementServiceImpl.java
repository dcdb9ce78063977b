/*
 * Facade for the server administration pages. The logs are the files the logging configuration
 * (CustomConfigurationFactory) writes, one rolling appender per log: the newest file of a log is
 * the file its appender in the running configuration currently writes. The storage quota flag
 * comes from the storage manager.
 */
package com.dravanix.server.service;

import com.dravanix.content.FileContentReference;
import com.dravanix.content.IContentReference;
import com.dravanix.server.log.CustomConfigurationFactory.Logs;
import com.dravanix.server.manager.storage.IStorageManager;
import com.dravanix.service.IManagementService;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Component("managementService")
@RequiredArgsConstructor
public class ManagementServiceImpl extends BaseService implements IManagementService {

    private final IStorageManager storageManager;

    @Override
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT', 'ROLE_ADMIN')")
    public IContentReference getLatestLog(final String logName) {
        final Logs log = switch (logName) {
            case "system" -> Logs.SERVER;
            case "security" -> Logs.SECURITY;
            case "persistence" -> Logs.PERSISTENCE;
            case "storage" -> Logs.STORAGE;
            default -> null;
        };
        if (log == null || !(LogManager.getContext(false) instanceof LoggerContext loggerContext)
                || !(loggerContext.getConfiguration().getAppender(log.getAppenderName()) instanceof RollingRandomAccessFileAppender appender)) {
            return null;
        }
        return new FileContentReference(Path.of(appender.getFileName()));
    }

    @Override
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT', 'ROLE_ADMIN')")
    public boolean isStorageQuotaDirty() {
        return storageManager.isStorageQuotaDirty();
    }
}
