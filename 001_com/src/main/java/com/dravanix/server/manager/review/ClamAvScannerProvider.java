/*
 * The ClamAV provider: while dravanix.reviewing.provider.clamav.activated is set, it hands out
 * scanners that send content to clamd at dravanix.reviewing.provider.clamav.host and .port. Files
 * above dravanix.reviewing.provider.clamav.max.filesize, which should not exceed clamd's
 * StreamMaxLength and MaxFileSize, are not streamed; ClamAV has no hash lookup for them.
 */
package com.dravanix.server.manager.review;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.review.client.ClamAvScanner;
import com.dravanix.util.FileUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Component
@RequiredArgsConstructor
public class ClamAvScannerProvider implements MalwareScannerProvider
{
    private static final String PROVIDER_NAME = "ClamAV";

    private final LoadConfigService loadConfigService;

    @Override
    public String getProviderName()
    {
        return PROVIDER_NAME;
    }

    @Override
    public boolean isActivated()
    {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.reviewing.provider.clamav.activated");
    }

    @Override
    public MalwareScanner provide()
    {
        return new ClamAvScanner(PROVIDER_NAME,
            loadConfigService.loadValueString("dravanix.reviewing.provider.clamav.host"),
            loadConfigService.loadValueIntPrimitive("dravanix.reviewing.provider.clamav.port"),
            FileUtil.parseToBytes(
                loadConfigService.loadValueString("dravanix.reviewing.provider.clamav.max.filesize")));
    }
}
