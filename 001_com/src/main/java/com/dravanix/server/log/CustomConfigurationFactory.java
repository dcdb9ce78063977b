/*
 * Builds the whole log4j configuration in code. Each getConfiguration call assembles a console
 * appender, one rolling file appender per Logs constant, named loggers that each write to the
 * console and one file, and a console-only root logger. Levels, rotation, flushing, SQL logging
 * and syslog come from an injected config manager; before it is set, levels fall back to system
 * properties and other settings to constants. After the builder produces the configuration, an
 * optional syslog appender behind a non-blocking async wrapper is attached to the security, domain
 * event and review loggers. The logs folder is created on first use and cached.
 */
package com.dravanix.server.log;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IConfigManagerAware;
import com.dravanix.dataroom.domain.filecontent.model.ReviewFile;
import com.dravanix.domain.commons.infrastructure.LoggingDomainEventPublisher;
import com.dravanix.secumails.domain.delivery.application.ReviewShare;
import com.dravanix.security.ssl.DRAVANIXSslSocketFactory;
import com.dravanix.util.HomeFolderUtil;
import com.dravanix.util.Stages;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import nl.altindag.ssl.util.KeyStoreUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AsyncAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.SyslogAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.core.net.Facility;
import org.apache.logging.log4j.core.net.Protocol;
import org.apache.logging.log4j.core.net.ssl.SslConfiguration;
import org.apache.logging.log4j.core.net.ssl.StoreConfigurationException;
import org.apache.logging.log4j.core.net.ssl.TrustStoreConfiguration;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * Order 1 ranks this factory among the registered configuration factories, and with the "*"
 * supported type it answers for any configuration source; the content of a source handed to it is
 * never read.
 */
@Order(1)
@Plugin(name = "CustomConfigurationFactory", category = ConfigurationFactory.CATEGORY)
public class CustomConfigurationFactory extends ConfigurationFactory implements IConfigManagerAware {

    /**
     * Used for the root logger when no root level is configured; see getDravanixRootLoggerLevel.
     */
    protected static final Level DEFAULT_LOG_LEVEL_ROOT = Level.WARN;
    private static final String ADDITIVITY_TAG = "additivity";
    private static final String DEFAULT_SYSLOG_APP_NAME = "dravanix";
    private static final String DEFAULT_SYSLOG_FORMAT = "RFC5424";
    /**
     * Standard syslog port, also used when the configured port lies outside 1–65535.
     */
    private static final int DEFAULT_SYSLOG_PORT = 514;
    private static final String DEFAULT_SYSLOG_PROTOCOL = "TCP";
    private static final String SYSLOG_SSL_PROTOCOL = "SSL";
    /**
     * Accepted from configuration as a synonym and rewritten to SSL, so that only TCP, UDP or SSL
     * ever reach Protocol.valueOf.
     */
    private static final String SYSLOG_TLS_PROTOCOL_ALIAS = "TLS";
    /**
     * Type for the placeholder trust store configuration, which has no file location because the
     * real key store is built in memory.
     */
    private static final String EMPTY_KEYSTORE_TYPE = "JCEKS";
    private static final String SYSLOG_APPENDER = "syslog";
    /**
     * Name by which the async wrapper references the real syslog appender; both must be registered
     * in the configuration under their names.
     */
    private static final String SYSLOG_TARGET_APPENDER = "syslogTarget";
    /**
     * Queue capacity of the non-blocking async wrapper in front of the syslog appender.
     */
    private static final int SYSLOG_ASYNC_BUFFER_SIZE = 1024;

    private static final String STDOUT_APPENDER = "Stdout";

    /**
     * Passed as the appender-ref level when syslog is attached to the review loggers, so those
     * loggers forward only WARN and more severe events to syslog even if their own level is lower.
     */
    protected static final Level MALWARE_REVIEW_SYSLOG_THRESHOLD = Level.WARN;

    private static final String LOGFILE_CHARSET = "UTF-8";
    private static final String LOGS_SUB_PATH = "logs";

    /**
     * The level comes from the LOG_LEVEL_PATTERN lookup with %5p as fallback and the process id
     * from the PID system property; %replace removes CR and LF from the message so each message
     * stays on one line, and only %ex output may span lines.
     */
    protected static final String PATTERN_WITHOUT_TIMESTAMPS = "%highlight{${LOG_LEVEL_PATTERN:-%5p}}{FATAL=red, ERROR=red, WARN=yellow, INFO=green, " +
            "DEBUG=green, TRACE=green} %style{${sys:PID}}{magenta} --- [%20.20t] %style{%-40.40c{1.}}{cyan} : %replace{%m}{(\r\n|\n|\r)}{}%n%ex";
    protected static final String PATTERN_WITH_TIMESTAMPS = "%d{yyyy-MM-dd HH:mm:ss.SSS} %highlight{${LOG_LEVEL_PATTERN:-%5p}}{FATAL=red, ERROR=red, " +
            "WARN=yellow, INFO=green, DEBUG=green, TRACE=green} %style{${sys:PID}}{magenta} --- [%20.20t] %style{%-40.40c{1.}}{cyan} : %replace{%m}{" +
            "(\r\n|\n|\r)}{}%n%ex";
    /**
     * Same fields as the timestamped console pattern, without colour markup.
     */
    protected static final String FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} ${LOG_LEVEL_PATTERN:-%5p} ${sys:PID} --- [%20.20t] %-40.40c{1.} : %replace{%m}{(\r\n|\n|\r)}{}%n%ex";
    /**
     * Ends with %n because the syslog appender applies setNewLine only to its default layouts,
     * not to this explicit pattern layout.
     */
    protected static final String SYSLOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} ${LOG_LEVEL_PATTERN:-%5p} ${sys:PID} --- [%20.20t] %-40.40c{1.} : %replace{%m}{(\r\n|\n|\r)}{}%ex%n";

    /**
     * Stays null until setConfigManager is called; every getter below then falls back to
     * constants, system properties or false.
     */
    private IConfigManager configManager;
    /**
     * Set only after the folder check succeeds; volatile so a path cached by one thread is seen by
     * others. It stays null after a failed attempt, so the next call retries.
     */
    private volatile Path cachedLogPath;

    @Override
    protected String[] getSupportedTypes() {
        // this factory handles every configuration type
        return new String[]{"*"};
    }

    /**
     * creates a roll over file for each started server instance.
     */
    private void addRollingFileAppender(Path logfile, String appenderName, String rollingTriggerSize, final
    ConfigurationBuilder<BuiltConfiguration> builder) {

        // The same number caps the rollover index and the Delete action's file count, so archives
        // beyond it are removed.
        int rollingStrategyMax = getRollingStrategyMax();

        LayoutComponentBuilder layoutBuilder = builder.newLayout("PatternLayout")
                .addAttribute("pattern", FILE_PATTERN)
                .addAttribute("charset", LOGFILE_CHARSET);

        // Rolls over when the server starts and whenever the active file reaches the configured
        // size, e.g. the "100MB" default without a config manager.
        ComponentBuilder triggeringPolicies = builder.newComponent("Policies")
                .addComponent(builder.newComponent("OnStartupTriggeringPolicy"))
                .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", rollingTriggerSize));

        // For security.log the glob is "security.log*", matching the active file and all of its
        // zipped archives in the same folder; maxDepth 1 keeps the Delete from descending into
        // subfolders.
        ComponentBuilder ifFileNameFilter = builder.newComponent("IfFileName")
                .addAttribute("glob", logfile.getFileName().toString() + "*");

        // Once more than rollingStrategyMax matching files exist the oldest are deleted, e.g. with
        // the default 10 an eleventh file triggers deletion.
        ComponentBuilder ifAccumulatedFileCountFilter = builder.newComponent("IfAccumulatedFileCount")
                .addAttribute("exceeds", rollingStrategyMax);

        ComponentBuilder delete = builder.newComponent("Delete")
                .addAttribute("basePath", logfile.getParent())
                .addAttribute("maxDepth", "1")
                .addComponent(ifFileNameFilter)
                .addComponent(ifAccumulatedFileCountFilter);

        // With fileIndex "min" the newest archive takes index 1 and older ones move to higher
        // indexes, up to max.
        ComponentBuilder customStrategy = builder.newComponent("DefaultRolloverStrategy")
                .addAttribute("max", rollingStrategyMax)
                .addAttribute("fileIndex", "min")
                .addComponent(delete);

        // Archives are named after the active file plus date and index, e.g.
        // security.log-MM-dd-yy-1.log.zip, and compressed because of the .zip suffix. Random
        // access file appenders buffer output, so immediateFlush decides whether each event is
        // written out at once.
        AppenderComponentBuilder appenderBuilder = builder.
                newAppender(appenderName, "RollingRandomAccessFile")
                .addAttribute("fileName", logfile.toString())
                .addAttribute("immediateFlush", getDravanixImmediateFlush())
                .addAttribute("filePattern", logfile + "-%d{MM-dd-yy}-%i.log.zip")
                .add(layoutBuilder)
                .addComponent(triggeringPolicies)
                .addComponent(customStrategy);

        builder.add(appenderBuilder);
    }

    /**
     * Registers the Stdout appender that every logger below references by name; timestamps appear
     * only when the console setting is on, and disableAnsi keeps %highlight and %style from
     * emitting colour escape codes.
     */
    private void addConsoleAppender(final ConfigurationBuilder<BuiltConfiguration> builder) {

        AppenderComponentBuilder appenderBuilder = builder.
                newAppender(STDOUT_APPENDER, "CONSOLE")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);

        appenderBuilder.add(builder.newLayout("PatternLayout")
                .addAttribute("pattern", retrieveUseTimestamps() ? PATTERN_WITH_TIMESTAMPS : PATTERN_WITHOUT_TIMESTAMPS)
                .addAttribute("disableAnsi", true));

        builder.add(appenderBuilder);
    }

    /**
     * Appenders referenced by name are declared before any logger, then loggers, then build();
     * syslog is handled only afterwards because it adds live Appender objects to the built
     * Configuration instead of builder components.
     */
    private Configuration createConfiguration(final String name, final ConfigurationBuilder<BuiltConfiguration>
            builder) {
        // 1 - set configuration name and creates stdout appender
        builder.setStatusLevel(Level.WARN);
        builder.setConfigurationName(name);
        addConsoleAppender(builder);

        // 2 - logs build up of appenders
        for (Logs logs : Logs.values()) {
            // One rolling appender per Logs constant, so a new constant gets a file automatically
            // but still needs loggers that reference its appender name. Resolving the first file
            // also creates the logs folder.
            addRollingFileAppender(getDravanixLogFile(logs.getLogFileName()), logs.getAppenderName(),
                    getRollingTriggerSize(), builder);
        }

        // 3 - build up dravanix general logging
        addGeneralLogging(builder);

        // 4 - build up loggers for security log files
        addLoggersToAppenderAndStdout(builder, Logs.SECURITY.getAppenderName(), getSecurityLoggers());

        // 5 - build up root logging
        addRootLogging(builder);

        // 6 - build up loggers for persistence files
        addLoggersToAppenderAndStdout(builder, Logs.PERSISTENCE.getAppenderName(), getPersistenceLoggers());

        // 7 - build up loggers for storage files
        addLoggersToAppenderAndStdout(builder, Logs.STORAGE.getAppenderName(), getStorageLoggers());

        // 8 - build up loggers for server files
        addLoggersToAppenderAndStdout(builder, Logs.SERVER.getAppenderName(), getServerLoggers());

        // 9 - build up loggers for securoom events
        addLoggersToAppenderAndStdout(builder, Logs.SECUROOM_EVENTS.getAppenderName(), Map.of(
                LoggingDomainEventPublisher.class.getCanonicalName(), getLoggerLevel(Logs.SECUROOM_EVENTS)));

        // Review loggers get no appenders of their own; with additivity on, their events go to
        // their nearest configured ancestor.
        addMalwareReviewLogging(builder);

        var configuration = builder.build();

        addSyslogAppender(configuration);

        return configuration;

    }

    /**
     * Logger for the top-level application package, leveled by the SERVER setting, writing to the
     * server file and console with additivity off so the root logger's console ref does not print
     * events a second time. The ThresholdFilter accepts DEBUG and more severe events and denies
     * the rest, so TRACE is dropped here even if configured.
     */
    private void addGeneralLogging(final ConfigurationBuilder<BuiltConfiguration> builder) {
        LoggerComponentBuilder loggerBuilder = builder.newLogger("com.dravanix",
                getLoggerLevel(Logs.SERVER));
        loggerBuilder.add(builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY)
                .addAttribute("level", Level.DEBUG.name()));

        loggerBuilder.
                add(builder.newAppenderRef(Logs.SERVER.getAppenderName())).
                add(builder.newAppenderRef(STDOUT_APPENDER)).
                addAttribute(ADDITIVITY_TAG, false);

        builder.add(loggerBuilder);
    }

    /**
     * Third-party loggers routed to the server file; a more specific name overrides its parent,
     * e.g. QuartzSchedulerThread stays at WARN while the rest of Quartz follows the configured
     * server level.
     */
    private Map<String, Level> getServerLoggers() {
        Map<String, Level> loggers = new HashMap<>();

        loggers.put("liquibase", Level.INFO);
        loggers.put("net.bull.javamelody", Level.ERROR);
        loggers.put("javamelody", Level.ERROR);

        loggers.put("org.dozer.config.GlobalSettings", Level.WARN);
        loggers.put("org.dozer", Level.WARN);
        loggers.put("org.springframework", Level.WARN);
        loggers.put("org.quartz", getLoggerLevel(Logs.SERVER));
        loggers.put("org.quartz.core.QuartzSchedulerThread", Level.WARN);
        loggers.put("org.springframework.web.servlet.resource.ResourceHttpRequestHandler", Level.ERROR);
        loggers.put("org.springframework.web.servlet.PageNotFound", Level.ERROR);

        // Netflix DGS WebSocket subscriptions: INFO while testing, WARN otherwise
        loggers.put("com.netflix.graphql.dgs.subscriptions.websockets", Stages.isTesting() ? Level.INFO : Level.WARN);

        return loggers;
    }

    /**
     * Hibernate follows the persistence level; with show_sql on, SQL statements log at DEBUG and
     * type binding at TRACE. These loggers carry no threshold filter, so TRACE is not dropped as
     * it is for the general logger.
     */
    private Map<String, Level> getPersistenceLoggers() {
        Map<String, Level> loggers = new HashMap<>();

        loggers.put("org.hibernate", getLoggerLevel(Logs.PERSISTENCE));
        if (getShowSql()) {
            loggers.put("org.hibernate.SQL", Level.DEBUG);
            loggers.put("org.hibernate.type", Level.TRACE);
        }

        return loggers;
    }

    /**
     * Both storage packages write to the storage file at the configured storage level.
     */
    private Map<String, Level> getStorageLoggers() {
        Map<String, Level> loggers = new HashMap<>();

        loggers.put("com.dravanix.storage", getLoggerLevel(Logs.STORAGE));
        loggers.put("com.dravanix.server.manager.storage", getLoggerLevel(Logs.STORAGE));

        return loggers;
    }

    /**
     * Root logger writes only to the console and receives events from loggers not configured here;
     * its DEBUG threshold filter denies TRACE events.
     */
    private void addRootLogging(final ConfigurationBuilder<BuiltConfiguration> builder) {
        RootLoggerComponentBuilder rootLoggerBuilder = builder.newRootLogger(getDravanixRootLoggerLevel());
        rootLoggerBuilder.add(builder.newAppenderRef(STDOUT_APPENDER));
        rootLoggerBuilder.add(builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY)
                .addAttribute("level", Level.DEBUG.name()));
        builder.add(rootLoggerBuilder);
    }

    /**
     * Audit loggers are fixed at INFO, so their INFO events reach the security file even while the
     * security level stays at its WARN default.
     */
    private Map<String, Level> getSecurityLoggers() {
        Map<String, Level> loggers = new HashMap<>();

        // 1 - general spring security logging
        loggers.put("org.springframework.security", getLoggerLevel(Logs.SECURITY));

        // 2 - application security related packages
        loggers.put("com.dravanix.server.authentication", getLoggerLevel(Logs.SECURITY));
        // 3 - CSP validation
        loggers.put("com.dravanix.security.config.CspValidation", getLoggerLevel(Logs.SECURITY));

        // audit logging
        loggers.put("com.dravanix.audit.AdministrativeChange", Level.INFO);
        loggers.put("com.dravanix.audit.LicenseUpdate", Level.INFO);

        return loggers;
    }

    /**
     * Used both to declare the review loggers and to attach syslog to them, so both steps always
     * see the same names.
     */
    private Set<String> getMalwareReviewLoggers() {
        return Set.of(
                ReviewFile.class.getCanonicalName(),
                ReviewShare.class.getCanonicalName());
    }

    /**
     * Level follows the SERVER setting; with additivity on, events pass to the general logger,
     * since both class names sit under its package.
     */
    private void addMalwareReviewLogging(final ConfigurationBuilder<BuiltConfiguration> builder) {
        for (String loggerName : getMalwareReviewLoggers()) {
            builder.add(builder.newLogger(loggerName, getLoggerLevel(Logs.SERVER))
                    .addAttribute(ADDITIVITY_TAG, true));
        }
    }

    /**
     * Each logger writes to the console and the given file appender with additivity off, so an
     * event is printed once per destination and not again by the root logger.
     */
    private void addLoggersToAppenderAndStdout(final ConfigurationBuilder<BuiltConfiguration> builder, final String
            fileAppenderName, final Map<String, Level> loggers) {

        for (Map.Entry<String, Level> entry : loggers.entrySet()) {
            LoggerComponentBuilder securityLogBuilder = builder.newLogger(entry.getKey(), entry.getValue());
            securityLogBuilder.add(builder.newAppenderRef(STDOUT_APPENDER));
            securityLogBuilder.add(builder.newAppenderRef(fileAppenderName));
            securityLogBuilder.addAttribute(ADDITIVITY_TAG, false);
            builder.add(securityLogBuilder);
        }
    }

    /**
     * Target appender is added before the async wrapper so the wrapper's ref by name can find it,
     * and loggers are attached last. If either appender cannot be built, the configuration stays
     * without syslog.
     */
    private void addSyslogAppender(final Configuration configuration) {
        if (!isSyslogAppenderEnabled()) {
            return;
        }

        SyslogAppender syslogAppender = createSyslogTarget(configuration);
        if (syslogAppender == null) {
            return;
        }

        configuration.addAppender(syslogAppender);
        // Non-blocking with ignoreExceptions, so a slow or unreachable syslog server neither
        // stalls logging threads nor throws into callers.
        Appender syslogAsyncAppender = AsyncAppender.newBuilder()
                .setName(SYSLOG_APPENDER)
                .setAppenderRefs(new AppenderRef[]{AppenderRef.createAppenderRef(SYSLOG_TARGET_APPENDER, null, null)})
                .setBufferSize(SYSLOG_ASYNC_BUFFER_SIZE)
                .setBlocking(false)
                .setIgnoreExceptions(true)
                .setConfiguration(configuration)
                .build();
        if (syslogAsyncAppender == null) {
            StatusLogger.getLogger().warn("Could not create async wrapper for syslog appender");
            return;
        }

        configuration.addAppender(syslogAsyncAppender);
        addSyslogAppenderToConfiguredLoggers(configuration, syslogAsyncAppender);
    }

    /**
     * Protocol.valueOf only ever receives TCP, UDP or SSL because getSyslogProtocol normalizes the
     * setting; TLS settings are added only for SSL. The caller checks the built appender for null.
     */
    private SyslogAppender createSyslogTarget(final Configuration configuration) {
        final PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(SYSLOG_PATTERN)
                .withConfiguration(configuration)
                .build();

        String protocol = getSyslogProtocol();
        SyslogAppender.Builder builder = SyslogAppender.newSyslogAppenderBuilder()
                .setName(SYSLOG_TARGET_APPENDER)
                .setHost(getSyslogHost())
                .setPort(getSyslogPort())
                .setProtocol(Protocol.valueOf(protocol))
                .setFormat(DEFAULT_SYSLOG_FORMAT)
                .setFacility(Facility.LOCAL0)
                .setAppName(getSyslogAppName())
                .setNewLine(true)
                .setImmediateFlush(getDravanixImmediateFlush())
                .setIgnoreExceptions(true)
                .setLayout(layout)
                .setConfiguration(configuration);
        if (SYSLOG_SSL_PROTOCOL.equals(protocol)) {
            builder.setSslConfiguration(createSyslogSslConfiguration());
        }
        return builder.build();
    }

    /**
     * Trust material comes from the lazily built store below, with host name verification on; if
     * that store configuration cannot be created, an SSL configuration without a trust store is
     * returned instead.
     */
    protected SslConfiguration createSyslogSslConfiguration() {
        try {
            return SslConfiguration.createSSLConfiguration(
                    null,
                    null,
                    new DravanixTrustStoreConfiguration(),
                    true);
        } catch (StoreConfigurationException e) {
            StatusLogger.getLogger().warn("Could not initialize DRAVANIX syslog TLS trust store, falling back to JVM defaults", e);
            return SslConfiguration.createSSLConfiguration(null, null, null, true);
        }
    }

    /**
     * Trust store configuration whose key store is built in memory from the trusted certificates
     * of the application's SSL socket factory instead of being loaded from a file.
     */
    private static final class DravanixTrustStoreConfiguration extends TrustStoreConfiguration {

        private final AtomicReference<KeyStore> trustStore = new AtomicReference<>();

        private DravanixTrustStoreConfiguration() throws StoreConfigurationException {
            // empty JCEKS store without location; the actual trust store is created lazily by getKeyStore()
            super(null, (char[]) null, EMPTY_KEYSTORE_TYPE, null);
        }

        @Override
        public KeyStore getKeyStore() {
            // updateAndGet keeps the first non-null store; while creation returns null the
            // reference stays empty and each later call tries again. Under contention the creation
            // function may run more than once.
            return trustStore.updateAndGet(value -> value != null ? value : createDravanixTrustStore());
        }

        @Override
        public boolean equals(final Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        /**
         * Returns null when no trusted certificates are available or the socket factory throws a
         * RuntimeException; both cases are reported to the status logger.
         */
        private static KeyStore createDravanixTrustStore() {
            try {
                List<X509Certificate> certificates = DRAVANIXSslSocketFactory.createSslFactory().getTrustedCertificates();
                if (!certificates.isEmpty()) {
                    return KeyStoreUtils.createTrustStore(certificates);
                }
                StatusLogger.getLogger().warn("DRAVANIX syslog TLS trust material was unavailable, falling back to JVM defaults");
            } catch (RuntimeException e) {
                StatusLogger.getLogger()
                        .warn("Could not create DRAVANIX syslog TLS trust store, falling back to JVM defaults", e);
            }
            return null;
        }
    }

    /**
     * Security loggers and the domain event logger get the syslog appender with no level limit,
     * review loggers with the WARN limit; the security map is rebuilt only for its key set, which
     * matches the names declared in createConfiguration.
     */
    private void addSyslogAppenderToConfiguredLoggers(final Configuration configuration, final Appender appender) {
        getSecurityLoggers().keySet().forEach(loggerName ->
                addSyslogAppenderToConfiguredLogger(configuration, loggerName, appender));
        addSyslogAppenderToConfiguredLogger(configuration, LoggingDomainEventPublisher.class.getCanonicalName(), appender);
        getMalwareReviewLoggers().forEach(loggerName ->
                addSyslogAppenderToConfiguredLogger(configuration, loggerName, appender, MALWARE_REVIEW_SYSLOG_THRESHOLD));
    }

    private static void addSyslogAppenderToConfiguredLogger(final Configuration configuration, final String loggerName,
                                                            final Appender appender) {
        addSyslogAppenderToConfiguredLogger(configuration, loggerName, appender, null);
    }

    private static void addSyslogAppenderToConfiguredLogger(final Configuration configuration, final String loggerName,
                                                            final Appender appender, final Level level) {
        // Looks up the exact LoggerConfig by name; a logger absent from the built configuration is
        // only warned about, and no ancestor receives the appender instead.
        LoggerConfig loggerConfig = configuration.getLoggers().get(loggerName);
        if (loggerConfig == null) {
            StatusLogger.getLogger().warn("Could not attach syslog appender to missing logger '{}'", loggerName);
            return;
        }
        // A null level puts no restriction on the ref, so the logger's own level alone decides
        // what reaches syslog.
        loggerConfig.addAppender(appender, level, null);
    }

    /**
     * Returns the logs folder under the home folder, creating it when absent. With NOFOLLOW_LINKS
     * a symbolic link at that path counts as existing. On IOException the resolved path is still
     * returned but not cached.
     */
    private Path createLogPathIfNotExists() {
        Path logPath = cachedLogPath;
        if (logPath != null) {
            return logPath;
        }

        logPath = getHomeFolderPath().resolve(LOGS_SUB_PATH);
        try {
            if (Files.notExists(logPath, LinkOption.NOFOLLOW_LINKS)) {
                // Output goes to the standard streams, not through log4j, since this runs while
                // the log4j configuration is still being built.
                System.out.println("Create directories for log files: " + logPath);
                logPath = Files.createDirectories(logPath);
            }
            cachedLogPath = logPath;
        } catch (IOException ioex) {
            System.err.println("Encountered exception on creating directories for log files!");
            System.err.println(ioex);
        }
        return logPath;
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, String name, URI configLocation) {
        // Builds a fresh configuration on every call; the context and location arguments are not
        // used.
        return createConfiguration(name, newConfigurationBuilder());
    }

    @Override
    public Configuration getConfiguration(LoggerContext loggerContext, ConfigurationSource source) {
        // Only the source's string form is used, as the configuration name.
        return getConfiguration(loggerContext, source.toString(), null);
    }


    protected Path getDravanixLogFile(String logFileName) {
        return createLogPathIfNotExists().resolve(logFileName);
    }

    /**
     * Reads the constant's own config key and falls back to its default level.
     */
    protected Level getLoggerLevel(Logs log) {
        if (log == null) {
            throw new IllegalArgumentException("Log enum parameter must not be null!");
        }
        return getLogLevel(log.getLoggerKey(), log.getDefaultLogLevel());
    }

    protected Level getDravanixRootLoggerLevel() {
        return getLogLevel("dravanix.log.appender.root.level", DEFAULT_LOG_LEVEL_ROOT);
    }

    protected Path getHomeFolderPath() {
        return HomeFolderUtil.getInstance().getHomeFolder();
    }

    /**
     * Level.toLevel returns defaultLevel for a null or unknown name, e.g. a missing key or
     * "verbose" gives the default while "debug" gives DEBUG. Without a config manager the system
     * property of the same key is read.
     */
    private Level getLogLevel(String loggerKey, Level defaultLevel) {
        return Level.toLevel(configManager != null ? configManager.findValueString(loggerKey) : System
                .getProperty(loggerKey), defaultLevel);
    }

    protected boolean getShowSql() {
        return configManager != null && configManager.findValueBooleanPrimitive("dravanix.log.hibernate.show_sql");
    }

    protected boolean getDravanixImmediateFlush() {
        // Without a config manager every event is flushed at once; with one, the boolean setting
        // decides.
        return configManager == null || configManager.findValueBooleanPrimitive("dravanix.log.appender.immediateflush");
    }

    protected int getRollingStrategyMax() {
        final Integer maxFiles = configManager != null
            ? configManager.findValueInteger("dravanix.log.appender.rotation.files.amount")
            : null;
        // Default 10 when there is no config manager or the key has no value.
        return maxFiles != null ? maxFiles : 10;
    }

    private String getRollingTriggerSize() {
        // Falls back to "100MB" only when no config manager is set.
        return configManager != null ? configManager.findValueString("dravanix.log.appender.rotation.triggersize") : "100MB";
    }

    private boolean retrieveUseTimestamps() {
        return configManager != null && configManager.findValueBooleanPrimitive("dravanix.log.console.useTimestamps");
    }

    protected boolean isSyslogAppenderEnabled() {
        // Enabled only with a config manager, the enable flag on and a host that is non-blank
        // after getSyslogHost's cleanup, e.g. a host of only spaces keeps syslog off.
        return configManager != null && configManager.findValueBooleanPrimitive("dravanix.log.appender.syslog.enabled")
                && !getSyslogHost().isBlank();
    }

    protected String getSyslogHost() {
        // CR and LF are removed anywhere in the value before trimming, e.g. "loghost\r\n" becomes
        // "loghost"; without a config manager the host is empty.
        return (configManager != null ? getStringConfig("dravanix.log.appender.syslog.host", "") : "").replace("\r", "")
                .replace("\n", "").trim();
    }

    /**
     * A missing value gives 514; values outside 1–65535, e.g. 0 or 70000, are warned about and
     * also give 514.
     */
    protected int getSyslogPort() {
        final Integer port = configManager != null ? configManager.findValueInteger("dravanix.log.appender.syslog.port") : null;
        if (port == null) {
            return DEFAULT_SYSLOG_PORT;
        }
        if (port < 1 || port > 65535) {
            StatusLogger.getLogger().warn("Invalid syslog port '{}': must be 1\u201365535, falling back to default {}",
                    port, DEFAULT_SYSLOG_PORT);
            return DEFAULT_SYSLOG_PORT;
        }
        return port;
    }

    protected String getSyslogProtocol() {
        final String protocol = configManager != null
                ? getStringConfig("dravanix.log.appender.syslog.protocol", DEFAULT_SYSLOG_PROTOCOL)
                : DEFAULT_SYSLOG_PROTOCOL;
        // Trimmed and upper-cased with the root locale, e.g. " tls " becomes SSL and "udp" becomes
        // UDP; anything else, such as "http", is warned about and replaced by TCP.
        String normalizedProtocol = protocol.trim().toUpperCase(Locale.ROOT);
        if (SYSLOG_TLS_PROTOCOL_ALIAS.equals(normalizedProtocol)) {
            return SYSLOG_SSL_PROTOCOL;
        }
        if (!DEFAULT_SYSLOG_PROTOCOL.equals(normalizedProtocol) && !"UDP".equals(normalizedProtocol)
                && !SYSLOG_SSL_PROTOCOL.equals(normalizedProtocol)) {
            // The warning prints the raw value with CR and LF removed so it stays on one line.
            String safeProtocol = protocol.replace("\r", "").replace("\n", "");
            StatusLogger.getLogger().warn("Invalid syslog protocol '{}': must be 'TCP', 'UDP', 'SSL', or 'TLS', falling back to default {}",
                    safeProtocol, DEFAULT_SYSLOG_PROTOCOL);
            return DEFAULT_SYSLOG_PROTOCOL;
        }
        return normalizedProtocol;
    }

    protected String getSyslogAppName() {
        return configManager != null
                ? getStringConfig("dravanix.log.appender.syslog.appName", DEFAULT_SYSLOG_APP_NAME)
                : DEFAULT_SYSLOG_APP_NAME;
    }

    private String getStringConfig(final String key, final String defaultValue) {
        // Requires a non-null config manager, which every caller checks first; a null or blank
        // value yields defaultValue.
        final String value = configManager.findValueString(key);
        return value == null || value.isBlank() ? defaultValue : value;
    }

    @Override
    public String toString() {
        // Reads every setting afresh on each call, so the summary reflects the config manager at
        // that moment.
        Level serverLevel = getLoggerLevel(Logs.SERVER);
        Level securityLevel = getLoggerLevel(Logs.SECURITY);
        Level rootLevel = getDravanixRootLoggerLevel();
        Level persistenceLevel = getLoggerLevel(Logs.PERSISTENCE);
        Level securoomEventsLevel = getLoggerLevel(Logs.SECUROOM_EVENTS);
        String rollingStrategy = this.getRollingTriggerSize() + ", " + this.getRollingStrategyMax();
        boolean showSql = getShowSql();
        boolean immediateFlush = getDravanixImmediateFlush();
        String syslog = isSyslogAppenderEnabled()
                ? getSyslogProtocol() + "://" + getSyslogHost() + ":" + getSyslogPort()
                : "disabled";

        return "Log Levels [ROOT: " + rootLevel + ", DRAVANIX: " + serverLevel + ", SECURITY: " + securityLevel +
                ", PERSISTENCE: " + persistenceLevel + ", SECUROOM EVENTS: " + securoomEventsLevel + ", ROLL OVER " +
                rollingStrategy + ", SHOW_SQL " + showSql + ", IMMEDIATE FLUSH " + immediateFlush +
                ", SYSLOG " + syslog;
    }

    @Override
    public void setConfigManager(final IConfigManager configManager) {
        // Only reads after this call use the config manager; a configuration built before it used
        // the fallbacks.
        this.configManager = configManager;
    }

    @Getter
    public enum Logs {

        SERVER("dravanix-server.log", "rolling-serverlog", Level.INFO, "dravanix.log.appender.dravanix.level"),
        STORAGE("storage.log", "rolling-storage", Level.INFO, "dravanix.log.appender.storage.level"),
        SECURITY("security.log", "rolling-security", Level.WARN, "dravanix.log.appender.security.level"),
        PERSISTENCE("persistence.log", "rolling-persistence", Level.WARN, "dravanix.log.appender.persistence.level"),
        SECUROOM_EVENTS("securoom-events.log", "rolling-securoom-events", Level.INFO, "dravanix.log.appender.securoomevents.level");

        private final String logFileName;
        private final String appenderName;
        // defaultLogLevel is only used if no level is configured
        private final Level defaultLogLevel;
        private final String loggerKey;

        Logs(String logFileName, String appenderName, Level defaultLogLevel, String loggerKey) {
            this.logFileName = logFileName;
            this.appenderName = appenderName;
            this.defaultLogLevel = defaultLogLevel;
            this.loggerKey = loggerKey;
        }

    }

}
