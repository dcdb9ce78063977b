/*
 * The VaaS cloud scanner provider: while dravanix.reviewing.provider.vaas.activated is set, it
 * hands out scanners that talk to the VaaS host at dravanix.reviewing.provider.vaas.url. Files up
 * to dravanix.reviewing.provider.vaas.max.filesize are uploaded; larger ones are looked up by hash.
 */
package com.dravanix.server.manager.review;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.review.client.VaasScanner;
import com.dravanix.util.FileUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(2)
@Component
@RequiredArgsConstructor
public class VaasScannerProvider implements MalwareScannerProvider
{
    private static final String PROVIDER_NAME = "VaaS";

    private final LoadConfigService loadConfigService;

    @Override
    public String getProviderName()
    {
        return PROVIDER_NAME;
    }

    @Override
    public boolean isActivated()
    {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.reviewing.provider.vaas.activated");
    }

    @Override
    public MalwareScanner provide()
    {
        return new VaasScanner(PROVIDER_NAME,
            loadConfigService.loadValueString("dravanix.reviewing.provider.vaas.url"),
            FileUtil.parseToBytes(
                loadConfigService.loadValueString("dravanix.reviewing.provider.vaas.max.filesize")));
    }
}
