/*
 * Fetches the current version of the Outlook add-in and hands it to OutlookUpdateCounterService,
 * which from then on counts the users whose add-in reports a lower version. The version document
 * is a JSON object such as {"version": "4.2.1"}, fetched with a GET from the URL in
 * dravanix.outlook.update.version.url over the outlookVersionHttpClient. The job runs only while
 * the update notification is enabled and that URL is set.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.service.OutlookUpdateCounterService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Pattern;

import lombok.extern.log4j.Log4j2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Log4j2
@Component
@DisallowConcurrentExecution
public class OutlookUpdateCurrentVersionCronBean extends AbstractExecuteCronBean {

    static final String VERSION_URL = "dravanix.outlook.update.version.url";

    /**
     * Three or four numeric parts, the versions OutlookUpdateCounterService compares against.
     */
    private static final Pattern VERSION = Pattern.compile("^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:\\.(0|[1-9]\\d*))?$");

    private final OkHttpClient httpClient;
    private final LoadConfigService loadConfigService;
    private final OutlookUpdateCounterService outlookUpdateCounterService;

    public OutlookUpdateCurrentVersionCronBean(@Qualifier("outlookVersionHttpClient") final OkHttpClient httpClient,
                                               final LoadConfigService loadConfigService,
                                               final OutlookUpdateCounterService outlookUpdateCounterService) {
        this.httpClient = httpClient;
        this.loadConfigService = loadConfigService;
        this.outlookUpdateCounterService = outlookUpdateCounterService;
    }

    @Override
    public boolean isEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.outlook.update.notification.enabled")
                && StringUtils.isNotBlank(loadConfigService.loadValueString(VERSION_URL));
    }

    /**
     * A refused request, an unreadable document or a version of another form leaves the version
     * held so far in place and fails the run.
     */
    @Override
    public void doExecute() {
        final String url = loadConfigService.loadValueString(VERSION_URL).trim();
        final String version;
        try (Response response = httpClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("The Outlook add-in version document answered " + response.code());
            }
            version = JsonMapper.shared().readTree(response.body().string()).path("version").asString("").trim();
        } catch (IOException e) {
            throw new UncheckedIOException("The Outlook add-in version document could not be fetched", e);
        }
        if (!VERSION.matcher(version).matches()) {
            throw new IllegalStateException("The Outlook add-in version document names no valid version: '" + version + "'");
        }

        final String previous = outlookUpdateCounterService.getCachedVersion();
        outlookUpdateCounterService.setCachedVersion(version);
        if (!version.equals(previous)) {
            log.info("Current Outlook add-in version is now {} (was {})", version, previous);
        }
    }
}
