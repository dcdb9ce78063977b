/*
 * Builds and starts one Hazelcast member whose cluster name carries a random suffix and whose
 * discovery is switched off, so it runs as a single-member cluster on loopback.
 * hazelcastConfiguration binds dravanix.hazelcast properties and assembles the map configs;
 * hazelcastInstance starts the member from that Config, and the remaining beans hand out its maps,
 * Jet, SQL and a JCache manager for Hibernate. Security-related maps are backed by
 * SecurityStateMapStore with write-behind, so their entries outlive eviction and restarts for the
 * given TTLs. The minimalConfig flag drops the tuning properties and the default, rate-limit,
 * query-result and TOTP map configs.
 */
package com.dravanix.hazelcast;

import com.dravanix.server.bruteforce.infrastructure.AuthenticationFailureInfoSerializer;
import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.manager.verification.LoginAccountVerificationManager;
import com.dravanix.server.manager.verification.infrastructure.UserCodeMetaDataSerializer;
import com.dravanix.server.security.persistence.ByteArraySecurityStateSerializer;
import com.dravanix.server.security.persistence.IntegerSecurityStateSerializer;
import com.dravanix.server.security.persistence.KeyMappingMapStore;
import com.dravanix.server.security.persistence.SecurityStateMapStore;
import com.dravanix.server.security.persistence.SecurityStateSerializer;
import com.dravanix.server.security.persistence.SecurityStateStorage;
import com.dravanix.server.twofactorauthentication.TfaAuthAppFailuresSerializer;
import com.hazelcast.cache.HazelcastCachingProvider;
import com.hazelcast.config.AttributeConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.IndexConfig;
import com.hazelcast.config.IndexType;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MaxSizePolicy;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.jet.JetService;
import com.hazelcast.map.IMap;
import com.hazelcast.map.MapStoreFactory;
import com.hazelcast.sql.SqlService;

import io.github.bucket4j.grid.hazelcast.HazelcastProxyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.cache.Caching;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 * Bean methods never call each other here, so proxyBeanMethods is off; each dependency arrives as
 * a method parameter instead.
 */
@Log4j2
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(CustomHazelcastProperties.class)
public class CustomHazelcastConfig {

    /**
     * Base passed to bucket4j when it registers its Hazelcast serializers; the type ids derived
     * from it must not collide with other custom serializer ids in the same SerializationConfig.
     */
    private static final int BUCKET4J_SERIALIZER_BASE_TYPE_ID = 10000;

    /**
     * Public map names double as bean names below, so other classes can inject a map by the same
     * constant used to configure it.
     */
    public static final String TOTP_LAST_USED_COUNTERS_MAP_NAME = "totpLastUsedCountersMap";
    public static final String BRUTE_FORCE_FAILURES_MAP_NAME = "bruteForceFailuresMap";
    public static final String TFA_AUTH_FAILURES_MAP_NAME = "tfaAuthFailuresMap";
    public static final String TFA_AUTH_APP_FAILURES_MAP_NAME = "tfaAuthAppFailuresMap";
    /**
     * Reused as the TTL of totpLastUsedCountersMap, so changing it shortens or lengthens both
     * maps.
     */
    public static final int TFA_AUTH_APP_FAILURES_TTL_SECONDS = 3600;
    public static final String TFA_SENT_SMS_MAP_NAME = "tfaSentSmsMap";
    public static final String CAPTCHA_BLACKLIST_MAP_NAME = "captchaBlacklistMap";
    public static final String CAPTCHA_WHITELIST_MAP_NAME = "captchaWhitelistMap";
    public static final String LOGIN_VERIFICATION_MAP_NAME = "loginVerificationMap";
    /**
     * Equals TimeUnit.HOURS.toSeconds(12), the idle limit and store TTL used for the rate-limit
     * maps.
     */
    public static final int RATE_LIMIT_MAX_IDLE_SECONDS = 43200;

    /**
     * Spring may create this bean on a background bootstrap thread, which is why the log shows the
     * thread name; Spring calls shutdown on context close, which pairs with the Hazelcast shutdown
     * hook being disabled in the config.
     */
    @Bean(destroyMethod = "shutdown", bootstrap = Bean.Bootstrap.BACKGROUND)
    @Primary
    public HazelcastInstance hazelcastInstance(Config hazelcastConfiguration) {
        // Measures only the member start-up, from newHazelcastInstance until it returns.
        var startTime = StopWatch.createStarted();
        var instance = Hazelcast.newHazelcastInstance(hazelcastConfiguration);
        log.info("Startup phase: Hazelcast instance started in {} ms (cluster size: {}, thread: {})",
                startTime.getTime(TimeUnit.MILLISECONDS), instance.getCluster().getMembers().size(),
                Thread.currentThread().getName());
        return instance;
    }

    /**
     * Properties are bound straight from the Environment with Binder, and a default-constructed
     * CustomHazelcastProperties is used when nothing is bound under dravanix.hazelcast.
     */
    @Bean
    public Config hazelcastConfiguration(Environment environment,
                                         ObjectProvider<SecurityStateStorage> securityStateStorageProvider) {
        var properties = Binder.get(environment)
                .bind("dravanix.hazelcast", CustomHazelcastProperties.class)
                .orElseGet(CustomHazelcastProperties::new);

        var config = new com.hazelcast.config.Config();
        config.setInstanceName(properties.getInstanceName());
        // A random suffix keeps this instance from joining any other cluster
        config.setClusterName(properties.getClusterName() + "-" + UUID.randomUUID());
        log.info("Hazelcast Instance Name: {}", config.getInstanceName());
        // With Hazelcast's own JVM shutdown hook off, shutdown is left to the bean's destroy
        // method.
        // The jetService bean below needs the Jet engine, which Hazelcast leaves off by default.
        config.getJetConfig().setEnabled(true);
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.setProperty("hazelcast.jmx", "false");
        config.setProperty("hazelcast.jmx.detailed", "false");
        config.setProperty("hazelcast.client.statistics.enabled", "true");
        config.setProperty("hazelcast.logging.type", "log4j2");
        // A minimum cluster size of 1 lets start-up finish without waiting for other members.
        config.setProperty("hazelcast.initial.min.cluster.size", "1");
        // Binding only to the configured interfaces instead of all of them, for member and client
        // sockets alike.
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.socket.server.bind.any", "false");
        config.setProperty("hazelcast.socket.client.bind.any", "false");
        config.setProperty("hazelcast.version.check.enabled", "false");
        config.setProperty("hazelcast.rest.enabled", "false");
        config.setProperty("hazelcast.memcache.enabled", "false");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.topic.flow.control.enabled", "false");
        // Thread pool sizes and join timings are only tuned in the full configuration; minimal
        // mode keeps Hazelcast's defaults.
        if (!properties.isMinimalConfig()) {
            config.setProperty("hazelcast.executor.query.thread.count", "2");
            config.setProperty("hazelcast.executor.event.thread.count", "2");
            config.setProperty("hazelcast.executor.migration.thread.count", "2");
            config.setProperty("hazelcast.executor.client.thread.count", "5");
            config.setProperty("hazelcast.executor.store.thread.count", "2");
            config.setProperty("hazelcast.mancenter.enabled", "false");
            config.setProperty("hazelcast.wait.seconds.before.join", "0");
            config.setProperty("hazelcast.max.join.seconds", "3");
            config.setProperty("hazelcast.max.join.merge.target.seconds", "3");
            config.setProperty("hazelcast.health.monitoring.level", "OFF");
            config.setProperty("hazelcast.diagnostics.enabled", "false");
            config.setProperty("hazelcast.slow.operation.detector.enabled", "false");
        }

        var networkConfig = config.getNetworkConfig();
        // Other members and clients are told to reach this member at loopback only.
        networkConfig.setPublicAddress("127.0.0.1");
        networkConfig.setPort(properties.getPort());
        // Starting at the configured port, Hazelcast tries up to portCount consecutive ports, e.g.
        // port 5701 with count 3 tries 5701 to 5703.
        networkConfig.setPortAutoIncrement(true);
        networkConfig.setPortCount(properties.getPortCount());

        final var join = networkConfig.getJoin();
        // Auto-detection, multicast and TCP/IP join are all disabled, so the member discovers no
        // peers and forms its cluster alone.
        join.getAutoDetectionConfig().setEnabled(false);
        join.getMulticastConfig().setEnabled(false);
        final var tcpIpConfig = join.getTcpIpConfig();
        tcpIpConfig.setEnabled(false);
        tcpIpConfig.setMembers(Collections.singletonList("127.0.0.1"));

        // These four configs only exist in full mode; in minimal mode maps with those names fall
        // back to Hazelcast's built-in defaults.
        if (!properties.isMinimalConfig()) {
            config.addMapConfig(this.defaultMapConfig());
            config.addMapConfig(this.rateLimitMapConfig(securityStateStorageProvider));
            config.addMapConfig(this.queryResultsMapConfig());
            config.addMapConfig(this.totpLastUsedCountersMapConfig());
        }
        // Session, security-counter, login-verification and captcha maps are configured in both
        // modes.
        config.addMapConfig(this.sessionMapConfig());
        config.addMapConfig(this.bruteForceFailuresMapConfig(securityStateStorageProvider));
        // TFA failures, sent SMS and captcha black/white lists all share the Integer counter setup
        // and differ only in name and TTL.
        config.addMapConfig(this.integerSecurityCounterMapConfig(
                TFA_AUTH_FAILURES_MAP_NAME, TFA_COUNTERS_TTL_SECONDS, securityStateStorageProvider));
        config.addMapConfig(this.securityCounterMapConfig(
                TFA_AUTH_APP_FAILURES_MAP_NAME, new TfaAuthAppFailuresSerializer(),
                TFA_AUTH_APP_FAILURES_TTL_SECONDS, securityStateStorageProvider));
        config.addMapConfig(this.integerSecurityCounterMapConfig(
                TFA_SENT_SMS_MAP_NAME, TFA_COUNTERS_TTL_SECONDS, securityStateStorageProvider));
        config.addMapConfig(this.integerSecurityCounterMapConfig(
                CAPTCHA_BLACKLIST_MAP_NAME, CAPTCHA_LISTS_TTL_SECONDS, securityStateStorageProvider));
        config.addMapConfig(this.integerSecurityCounterMapConfig(
                CAPTCHA_WHITELIST_MAP_NAME, CAPTCHA_LISTS_TTL_SECONDS, securityStateStorageProvider));
        config.addMapConfig(this.loginVerificationMapConfig(securityStateStorageProvider));
        config.addMapConfig(this.usedAltchaChallengesMapConfig());
        config.addMapConfig(this.captchaCurrentMapConfig());

        // Registers bucket4j's serializers so its bucket state can be stored in Hazelcast maps,
        // including the rate-limit maps.
        HazelcastProxyManager.addCustomSerializers(config.getSerializationConfig(), BUCKET4J_SERIALIZER_BASE_TYPE_ID);
        return config;
    }

    /**
     * Hands Hibernate a JCache manager bound to the already started instance, so its cache works
     * on the same member instead of creating another one.
     */
    @Bean
    public HibernatePropertiesCustomizer hibernatePropertiesCustomizer(HazelcastInstance hazelcastInstance) {
        // The lambda runs later, when Spring assembles the Hibernate properties, not when this
        // bean is created.
        return properties -> {
            // The server-side provider is requested by class name, so an embedded member is used
            // rather than a Hazelcast client.
            var provider = Caching.getCachingProvider("com.hazelcast.cache.impl.HazelcastServerCachingProvider");
            // Null URI and class loader make the provider use its defaults; the instance
            // properties pin the manager to hazelcastInstance.
            var cacheManager = provider.getCacheManager(
                    null,
                    null,
                    HazelcastCachingProvider.propertiesByInstanceItself(hazelcastInstance));
            properties.put("hibernate.javax.cache.cache_manager", cacheManager);
        };
    }

    /**
     * Hazelcast applies the config named "default" to any map without a more specific config; each
     * member keeps at most 500 entries, evicting least recently used ones.
     */
    private MapConfig defaultMapConfig() {
        return new MapConfig("default")
                .setMaxIdleSeconds(3600)
                .setTimeToLiveSeconds(7200)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(500));
    }

    /**
     * Serializes the rate-limit byte arrays for storage under the "bucket4j.v1" identifier.
     */
    private static final SecurityStateSerializer<byte[]> RATE_LIMIT_SERIALIZER =
            new ByteArraySecurityStateSerializer("bucket4j.v1");

    /**
     * Matched by the "*RateLimitingMap" wildcard, and the only rate-limit map whose keys are
     * composite maps.
     */
    private static final String RESEND_NOTIFICATION_RATE_LIMITING_MAP = "resendNotificationRateLimitingMap";

    /**
     * One day; the brute-force map uses it both as in-memory TTL and as the store TTL.
     */
    private static final int BRUTE_FORCE_FAILURES_TTL_SECONDS = 86400;
    private static final int TFA_COUNTERS_TTL_SECONDS = 3600;
    private static final int CAPTCHA_LISTS_TTL_SECONDS = 86400;
    private static final int LOGIN_VERIFICATION_TTL_SECONDS = 86400;

    /**
     * Uses a factory instead of one store instance because the wildcard config covers many maps,
     * and each map needs a store built for its own name and key mapper.
     */
    private MapConfig rateLimitMapConfig(ObjectProvider<SecurityStateStorage> storageProvider) {
        var mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setFactoryImplementation((MapStoreFactory) (mapName, properties) ->
                        new KeyMappingMapStore<>(
                                new SecurityStateMapStore<>(mapName, RATE_LIMIT_SERIALIZER,
                                        TimeUnit.HOURS.toSeconds(12), storageProvider::getObject),
                                rateLimitEntryKeyMapper(mapName)
                        ))
                .setWriteDelaySeconds(5)
                .setWriteBatchSize(100)
                .setWriteCoalescing(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.LAZY);

        // Entries expire only after 12 hours without access; a TTL of 0 means no fixed lifetime.
        return new MapConfig("*RateLimitingMap")
                .setMaxIdleSeconds((int) TimeUnit.HOURS.toSeconds(12))
                .setTimeToLiveSeconds(0)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setMapStoreConfig(mapStoreConfig)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(10000));
    }

    // The resend-notification map uses composite map keys, which are stored under a hash
    private static Function<Object, String> rateLimitEntryKeyMapper(String mapName) {
        // Composite keys are reduced to a String through hashCompositeKey; every other map's key
        // is cast, so a non-String key there throws ClassCastException.
        if (RESEND_NOTIFICATION_RATE_LIMITING_MAP.equals(mapName)) {
            return key -> hashCompositeKey(asStringMap(key));
        }
        return key -> (String) key;
    }

    /**
     * The cast is unchecked; a key of another type only fails when its entries are used.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> asStringMap(Object key) {
        return (Map<String, String>) key;
    }

    // SHA-256 hex of the key's entries, sorted by key and joined as k=v&k=v
    static String hashCompositeKey(Map<String, String> key) {
        // Sorting by key makes the result independent of the map's iteration order: {b=2, a=1} and
        // {a=1, b=2} both become "a=1&b=2" before hashing.
        String canonical = key.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        try {
            // The digest is 32 bytes, so the hex string is always 64 lowercase characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers and lambdas need no throws
            // clause.
            throw new IllegalStateException("SHA-256 is required but unavailable", e);
        }
    }

    /**
     * Same write-behind store setup as the counter maps, but with the AuthenticationFailureInfo
     * serializer and a one-day TTL.
     */
    private MapConfig bruteForceFailuresMapConfig(ObjectProvider<SecurityStateStorage> storageProvider) {
        var mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setImplementation(new SecurityStateMapStore<>(
                        BRUTE_FORCE_FAILURES_MAP_NAME, new AuthenticationFailureInfoSerializer(),
                        BRUTE_FORCE_FAILURES_TTL_SECONDS, storageProvider::getObject))
                .setWriteDelaySeconds(5)
                .setWriteBatchSize(100)
                .setWriteCoalescing(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.LAZY);

        // The fixed TTL counts from the last write and idle expiry is off, so repeated reads never
        // extend a record; LFU eviction keeps up to 100000 frequently used entries per member.
        return new MapConfig(BRUTE_FORCE_FAILURES_MAP_NAME)
                .setTimeToLiveSeconds(BRUTE_FORCE_FAILURES_TTL_SECONDS)
                .setMaxIdleSeconds(0)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setMapStoreConfig(mapStoreConfig)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LFU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(100000));
    }

    /**
     * Shortcut for maps holding Integer counters.
     */
    private MapConfig integerSecurityCounterMapConfig(String mapName, int ttlSeconds,
                                                      ObjectProvider<SecurityStateStorage> storageProvider) {
        return securityCounterMapConfig(mapName, new IntegerSecurityStateSerializer(), ttlSeconds, storageProvider);
    }

    /**
     * The in-memory TTL and the store TTL are the same value, so memory and storage age entries
     * alike.
     */
    private <V> MapConfig securityCounterMapConfig(String mapName, SecurityStateSerializer<V> serializer,
                                                   int ttlSeconds,
                                                   ObjectProvider<SecurityStateStorage> storageProvider) {
        var mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setImplementation(new SecurityStateMapStore<>(mapName, serializer, ttlSeconds,
                        storageProvider::getObject))
                .setWriteDelaySeconds(5)
                .setWriteBatchSize(100)
                .setWriteCoalescing(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.LAZY);

        // Example: the TFA maps pass 3600, so a counter expires one hour after its last update,
        // and the captcha lists pass 86400.
        return new MapConfig(mapName)
                .setTimeToLiveSeconds(ttlSeconds)
                .setMaxIdleSeconds(0)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setMapStoreConfig(mapStoreConfig)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LFU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(100000));
    }

    /**
     * Like the counter maps, but with its own serializer for UserCodeMetaData values.
     */
    private MapConfig loginVerificationMapConfig(ObjectProvider<SecurityStateStorage> storageProvider) {
        var mapStoreConfig = new MapStoreConfig()
                .setEnabled(true)
                .setImplementation(new SecurityStateMapStore<>(
                        LOGIN_VERIFICATION_MAP_NAME, new UserCodeMetaDataSerializer(),
                        LOGIN_VERIFICATION_TTL_SECONDS, storageProvider::getObject))
                .setWriteDelaySeconds(5)
                .setWriteBatchSize(100)
                .setWriteCoalescing(true)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.LAZY);

        return new MapConfig(LOGIN_VERIFICATION_MAP_NAME)
                .setTimeToLiveSeconds(LOGIN_VERIFICATION_TTL_SECONDS)
                .setMaxIdleSeconds(0)
                .setInMemoryFormat(InMemoryFormat.OBJECT)
                .setStatisticsEnabled(true)
                .setMapStoreConfig(mapStoreConfig)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LFU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(100000));
    }

    /**
     * No map store is set, so these counters live only in memory for one hour and are lost on
     * restart.
     */
    private MapConfig totpLastUsedCountersMapConfig() {
        return new MapConfig(TOTP_LAST_USED_COUNTERS_MAP_NAME)
                .setTimeToLiveSeconds(TFA_AUTH_APP_FAILURES_TTL_SECONDS)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(10000));
    }

    /**
     * Serves the region name "default-query-results-region" with the same TTL and idle limits as
     * the default config but a 2000-entry cap.
     */
    private MapConfig queryResultsMapConfig() {
        return new MapConfig("default-query-results-region")
                .setMaxIdleSeconds(3600)
                .setTimeToLiveSeconds(7200)
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(2000));
    }

    /**
     * Entries live 11 minutes (660 s), one minute longer than the 600-second TTL of
     * captchaCurrentMap.
     */
    private MapConfig usedAltchaChallengesMapConfig() {
        return new MapConfig("used-altcha-challenges")
                .setTimeToLiveSeconds((int) TimeUnit.MINUTES.toSeconds(11))
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.NONE)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE));
    }

    /**
     * Entries live 10 minutes (600 s); each member keeps at most 20000, evicting least recently
     * used ones.
     */
    private MapConfig captchaCurrentMapConfig() {
        return new MapConfig("captchaCurrentMap")
                .setTimeToLiveSeconds((int) TimeUnit.MINUTES.toSeconds(10))
                .setInMemoryFormat(InMemoryFormat.BINARY)
                .setStatisticsEnabled(true)
                .setEvictionConfig(new EvictionConfig()
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setSize(20000));
    }

    /**
     * Sessions expire after 1800 seconds (30 minutes) without access, with at most 50000 per
     * member.
     */
    private MapConfig sessionMapConfig() {
        var mapConfig = new MapConfig("spring:session:sessions")
                .setMaxIdleSeconds(1800)
                .setEvictionConfig(new EvictionConfig()
                        .setMaxSizePolicy(MaxSizePolicy.PER_NODE)
                        .setEvictionPolicy(EvictionPolicy.LRU)
                        .setSize(50000));
        // principalName is computed from each stored value by the named extractor class rather
        // than read from a field.
        mapConfig.addAttributeConfig(new AttributeConfig()
                .setName("principalName")
                .setExtractorClassName("org.springframework.session.hazelcast.PrincipalNameExtractor"));
        // A HASH index serves equality lookups by principalName, not range queries.
        mapConfig.addIndexConfig(new IndexConfig(IndexType.HASH, "principalName"));
        return mapConfig;
    }

    /**
     * Jet and SQL are exposed as beans so they can be injected without going through the instance.
     */
    @Bean("jetService")
    public JetService jetService(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getJet();
    }

    @Bean("sqlService")
    public SqlService sqlService(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getSql();
    }

    /**
     * getMap returns a proxy whose settings come from the MapConfig matched by name when the
     * instance was built.
     */
    @Bean("default")
    public IMap<Object, Object> defaultMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap("default");
    }

    /**
     * Same map name as the session config above, so the idle limit, eviction and principalName
     * index apply.
     */
    @Bean("spring:session:sessions")
    public IMap<Object, Object> sessionMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap("spring:session:sessions");
    }

    /**
     * The typed map beans below are named by the same constants as their configs, so they pick up
     * the map stores and TTLs set above.
     */
    @Bean(BRUTE_FORCE_FAILURES_MAP_NAME)
    public IMap<String, AuthenticationFailureInfo> bruteForceFailuresMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(BRUTE_FORCE_FAILURES_MAP_NAME);
    }

    @Bean(TFA_AUTH_FAILURES_MAP_NAME)
    public IMap<String, Integer> tfaAuthFailuresMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(TFA_AUTH_FAILURES_MAP_NAME);
    }

    @Bean(TFA_SENT_SMS_MAP_NAME)
    public IMap<String, Integer> tfaSentSmsMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(TFA_SENT_SMS_MAP_NAME);
    }

    @Bean(CAPTCHA_BLACKLIST_MAP_NAME)
    public IMap<String, Integer> captchaBlacklistMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(CAPTCHA_BLACKLIST_MAP_NAME);
    }

    @Bean(CAPTCHA_WHITELIST_MAP_NAME)
    public IMap<String, Integer> captchaWhitelistMap(HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(CAPTCHA_WHITELIST_MAP_NAME);
    }

    /**
     * Values use the nested UserCodeMetaData type that the login-verification serializer handles.
     */
    @Bean(LOGIN_VERIFICATION_MAP_NAME)
    public IMap<String, LoginAccountVerificationManager.UserCodeMetaData> loginVerificationMap(
            HazelcastInstance hazelcastInstance) {
        return hazelcastInstance.getMap(LOGIN_VERIFICATION_MAP_NAME);
    }

}
