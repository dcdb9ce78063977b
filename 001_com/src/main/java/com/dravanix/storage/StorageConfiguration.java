/*
 * Builds the storage back ends and their supporting objects from values read through the config
 * service. The result is an S3 back end with two async clients, a transfer manager and a shared
 * executor, or a disk back end, or both when migrating. The storages bean is the entry point: it
 * creates the clients and assigns the instance fields that the storage bean and the shutdown hook
 * read later, so those only see non-null objects after storages has run. Every S3 tuning value
 * must be positive or startup fails. The encryption key is resolved per back end from an external
 * string, the config manager, or a newly generated key.
 */
package com.dravanix.storage;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.manager.quota.Quota;
import com.dravanix.server.manager.storage.StorageManager;
import com.dravanix.storage.domain.metrics.S3MetricPublisher;
import com.dravanix.util.CryptoUtil;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.SecretKey;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.metrics.MetricPublisher;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.multipart.MultipartConfiguration;
import software.amazon.awssdk.transfer.s3.S3TransferManager;

@Configuration(proxyBeanMethods = false)
@RequiredArgsConstructor
@Log4j2
public class StorageConfiguration {

    /**
     * Property name checked in storages; if the Spring environment sets it to true, startup aborts
     * with an IllegalStateException.
     */
    public static final String EXPORT_SSEC_KEY = "dravanix.dangerous.exportSsecKey";

    /**
     * AWS S3 API Version 2 S3 Storage
     */
    private S3V2Storage s3V2Storage;

    /** Non-multipart async client ({@code multipartEnabled=false}). */
    private S3AsyncClient s3AsyncClient;

    /** Multipart-enabled async client ({@code multipartEnabled=true}) — used by the transfer manager. */
    private S3AsyncClient s3MultipartClient;

    /**
     * Built over the multipart client and the shared executor; stays null when S3 is disabled,
     * which destroy tolerates.
     */
    private S3TransferManager s3TransferManager;

    /**
     * Filesystem Storage
     */
    private DiskStorage diskStorage;

    /**
     * Source and sink of the persisted storage key used by secretStorageKey.
     */
    private final IConfigManager configManager;

    /**
     * Supplies every configuration value read by the getters below; each getter calls it on every
     * invocation rather than keeping the value.
     */
    private final LoadConfigService loadConfigService;

    /**
     * Spring calls shutdown on this executor when the context closes, separately from destroy,
     * which only closes the S3 objects.
     */
    @Bean(destroyMethod = "shutdown")
    ExecutorService s3ExecutorService(
            @Value("${spring.threads.virtual.enabled:true}") boolean virtualThreadsEnabled) {
        if (virtualThreadsEnabled) {
            // Virtual threads are named dravanix-vt-s3-async-0, dravanix-vt-s3-async-1 and so on, with
            // one new thread per submitted task and no pool bound.
            ThreadFactory factory = Thread.ofVirtual().name("dravanix-vt-s3-async-", 0).factory();
            return Executors.newThreadPerTaskExecutor(factory);
        }
        // Bounded platform pool sized at twice the core count, e.g. 8 processors give 16 threads.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    }

    @PreDestroy
    void destroy() {
        // Closed first because it wraps the multipart client; each null check covers the case
        // where S3 was disabled and nothing was built.
        if (s3TransferManager != null) {
            s3TransferManager.close();
        }
        if (s3MultipartClient != null) {
            s3MultipartClient.close();
        }
        if (s3AsyncClient != null) {
            s3AsyncClient.close();
        }
    }

    /**
     * Create AWS Async Storage Object
     *
     * @param multipartEnabled  when true, enables SDK-driven multipart upload (required for TransferManager)
     */
    S3AsyncClient s3AsyncClientV2(String s3AccessKey, String s3SecretKey, String regionParam, MetricPublisher metricPublisher, boolean multipartEnabled) {

        // Each of these throws IllegalStateException if its setting is zero or negative, so a bad
        // value stops client construction before any network object exists.
        int maxConcurrency = getHttpMaxConcurrency();
        int acquireTimeoutSec = getHttpConnectionAcquireTimeoutSeconds();
        int connectionTimeoutSec = getHttpConnectionTimeoutSeconds();
        int readTimeoutSec = getHttpReadTimeoutSeconds();
        int writeTimeoutSec = getHttpWriteTimeoutSeconds();

        log.info("Building S3 async HTTP client: maxConcurrency={}, acquireTimeoutSec={}, connectionTimeoutSec={}, readTimeoutSec={}, writeTimeoutSec={}, multipartEnabled={}",
                maxConcurrency, acquireTimeoutSec, connectionTimeoutSec, readTimeoutSec, writeTimeoutSec, multipartEnabled);

        NettyNioAsyncHttpClient.Builder httpBuilder = NettyNioAsyncHttpClient.builder()
                .maxConcurrency(maxConcurrency)
                .connectionAcquisitionTimeout(Duration.ofSeconds(acquireTimeoutSec))
                .connectionTimeout(Duration.ofSeconds(connectionTimeoutSec))
                .readTimeout(Duration.ofSeconds(readTimeoutSec))
                .writeTimeout(Duration.ofSeconds(writeTimeoutSec));

        // Disables TLS certificate validation when the system property is set
        String disableCertChecking = "com.amazonaws.sdk.disableCertChecking";
        if (Boolean.getBoolean(disableCertChecking)) {
            httpBuilder.tlsTrustManagersProvider(() -> new TrustManager[] { trustAllTrustManager() });
        }

        // The credentials supplier builds basic credentials from the captured key strings on each
        // resolve. Path-style addressing puts the bucket in the URL path rather than the host
        // name. Checksums are computed and validated only when an operation requires them.
        S3AsyncClientBuilder builder = S3AsyncClient.builder()
                .credentialsProvider(() -> AwsBasicCredentials.create(s3AccessKey, s3SecretKey))
                .region(Region.of(regionParam))
                .httpClient(httpBuilder.build())
                .overrideConfiguration(b -> {
                    // A null publisher is allowed and simply means no metrics are attached.
                    if (metricPublisher != null) {
                        b.addMetricPublisher(metricPublisher);
                    }
                })
                .serviceConfiguration(S3Configuration.builder()
                        .pathStyleAccessEnabled(true)
                        .build())
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);

        // Only the client handed to the transfer manager gets multipart settings; the
        // direct-request client keeps single-request uploads.
        if (multipartEnabled) {
            // Uploads above the threshold are split into parts of at least the part size. For
            // example, with a 100 MiB threshold and 8 MiB parts, a 50 MiB body goes in one
            // request, while a 200 MiB body is sent in roughly 25 parts.
            long partSizeBytes = getTransferMultipartPartSizeBytes();
            long thresholdBytes = getTransferMultipartThresholdBytes();
            long bufferSizeBytes = getTransferApiCallBufferSizeBytes();
            log.info("S3 multipart config: partSizeBytes={}, thresholdBytes={}, apiCallBufferSizeBytes={}",
                    partSizeBytes, thresholdBytes, bufferSizeBytes);
            builder.multipartEnabled(true)
                    .multipartConfiguration(MultipartConfiguration.builder()
                            .minimumPartSizeInBytes(partSizeBytes)
                            .thresholdInBytes(thresholdBytes)
                            .apiCallBufferSizeInBytes(bufferSizeBytes)
                            .build());
        }

        String endpoint = getEndpoint();
        // A null or blank endpoint leaves the SDK's regional default. Any other value, such as an
        // S3-compatible server address, replaces it and must parse as a URI or URI.create throws.
        if (StringUtils.isNotBlank(endpoint)) {
            builder.endpointOverride(URI.create(endpoint));
        }

        return builder.build();
    }

    private static X509TrustManager trustAllTrustManager() {
        return new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        };
    }

    /**
     * Global Fallback Quota
     */
    @Bean
    @SuppressWarnings("unused")
    public Quota globalQuota() {
        Quota globalQuota = new Quota();

        // When enabled, the configured quota string is handed to Quota for parsing. When disabled,
        // -1 bytes is stored as the sentinel, so the bean always carries a value.
        if (isGlobalQuotaEnabled()) {
            globalQuota.setQuotaAsString(getGlobalQuota());
        } else {
            globalQuota.setQuotaAsBytes(-1L);
        }

        return globalQuota;
    }

    /**
     * Create or Acquire SSE Customer Provided Key to
     * encrypt the File in Server Side
     *
     * @return Key Object for Storage
     */
    protected SecretKey secretStorageKey() {
        // Precedence is a non-empty external key string first, then the key stored under
        // dravanix.storage.secretkey, then a new random 256-bit AES key.
        SecretKey existingKey;

        if (StringUtils.isNotEmpty(getExternalStorageKey())) {
            existingKey = CryptoUtil.convertAesKeyStringToSecretKey(getExternalStorageKey());
        } else {
            existingKey = (SecretKey) configManager.findValue("dravanix.storage.secretkey");
        }
        // Null here covers both a missing stored key and a conversion that yielded null. A
        // generated key is saved only under the internal name, never under the external one.
        if (existingKey == null) {
            existingKey = CryptoUtil.getInstance().generateRandomAESKey(256);
            configManager.saveValue("dravanix.storage.secretkey", existingKey);
        }

        return existingKey;
    }

    public Path getStorageHome() {
        String _home = loadConfigService.loadValueString("dravanix.storage.home");
        // A null or empty setting yields null, which storage and storages treat as having no disk
        // back end.
        if (_home == null || _home.isEmpty()) {
            return null;
        } else {
            return Path.of(_home);
        }
    }

    public boolean isAwsEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.aws.enabled");
    }

    public boolean isAwsMigrate() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.aws.migrate");
    }


    public String getBucketName() {
        return loadConfigService.loadValueString("dravanix.aws.bucket.name");
    }

    public String getAccessKey() {
        return loadConfigService.loadValueString("dravanix.aws.credentials.accessKey");
    }

    public String getSecretAwsKey() {
        return loadConfigService.loadValueString("dravanix.aws.credentials.secretKey");
    }

    public String getRegion() {
        return loadConfigService.loadValueString("dravanix.aws.region.static");
    }

    public String getEndpoint() {
        return loadConfigService.loadValueString("dravanix.aws.endpoint");
    }

    /* ========================================
     * S3 HTTP / Transfer tuning
     * ======================================== */

    public int getHttpMaxConcurrency() {
        // Each tuning getter delegates to the positive-value loaders and so throws instead of
        // returning zero or a negative number.
        return loadPositiveInt("dravanix.aws.http.max.concurrency");
    }

    public int getHttpConnectionAcquireTimeoutSeconds() {
        return loadPositiveInt("dravanix.aws.http.connection.acquire.timeout.seconds");
    }

    public int getHttpConnectionTimeoutSeconds() {
        return loadPositiveInt("dravanix.aws.http.connection.timeout.seconds");
    }

    public int getHttpReadTimeoutSeconds() {
        return loadPositiveInt("dravanix.aws.http.read.timeout.seconds");
    }

    public int getHttpWriteTimeoutSeconds() {
        return loadPositiveInt("dravanix.aws.http.write.timeout.seconds");
    }

    public long getTransferMultipartPartSizeBytes() {
        return loadPositiveLong("dravanix.aws.transfer.multipart.part.size.bytes");
    }

    public long getTransferMultipartThresholdBytes() {
        return loadPositiveLong("dravanix.aws.transfer.multipart.threshold.bytes");
    }

    public long getTransferApiCallBufferSizeBytes() {
        return loadPositiveLong("dravanix.aws.transfer.api.call.buffer.size.bytes");
    }

    /**
     * Rejects zero and negatives. For example, a stored 0 gives "S3 config '<key>' must be greater
     * than 0, but was: 0"; what a missing key yields depends on loadValueIntPrimitive.
     */
    private int loadPositiveInt(String dbKey) {
        int v = loadConfigService.loadValueIntPrimitive(dbKey);
        if (v <= 0) {
            throw new IllegalStateException("S3 config '" + dbKey + "' must be greater than 0, but was: " + v);
        }
        return v;
    }

    /**
     * Long counterpart used for byte sizes, with the same rule.
     */
    private long loadPositiveLong(String dbKey) {
        long v = loadConfigService.loadValueLongPrimitive(dbKey);
        if (v <= 0L) {
            throw new IllegalStateException("S3 config '" + dbKey + "' must be greater than 0, but was: " + v);
        }
        return v;
    }

    public String getExternalStorageKey() {
        return loadConfigService.loadValueString("dravanix.storage.external.secretkey");
    }

    /**
     * Is global quota enabled
     */
    public boolean isGlobalQuotaEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.storage.globalQuota.enabled");
    }

    /**
     * Fallback Global Quota.
     */
    public String getGlobalQuota() {
        return loadConfigService.loadValueString("dravanix.storage.globalQuota");
    }

    public String getHbm2ddl() {
        return loadConfigService.loadValueString("dravanix.hibernate.hbm2ddl.auto");
    }

    /**
     * Returns one of the instances assigned by storages, so it relies on that bean having been
     * created first. With migration on, it returns the S3 back end, not the disk one.
     */
    @Bean
    @DependsOn("storages")
    public IStorage storage() {
        if (isAwsEnabled()) {
            return s3V2Storage;
        } else if (getStorageHome() != null) {
            return diskStorage;
        } else {
            throw new IllegalStateException("Neither S3 Storage, nor Disk Storage could be initialized.");
        }
    }

    /**
     * Wraps the list built by storages and attaches the fallback quota; the qualifiers select the
     * globalQuota and storages beans by their method names.
     */
    @Bean
    public StorageManager storageManager(@Qualifier("globalQuota") Quota globalQuota, @Qualifier("storages") List<IStorage> storages) {
        StorageManager storageManager = new StorageManager(storages);
        storageManager.setGlobalQuota(globalQuota);
        return storageManager;
    }

    @Bean
    public List<IStorage> storages(Environment environment, @Qualifier("s3ExecutorService") ExecutorService s3ExecutorService,
            MeterRegistry meterRegistry) throws IOException {
        // Checked before anything is built, so the refusal happens whichever back end is enabled.
        if (Boolean.parseBoolean(environment.getProperty(EXPORT_SSEC_KEY))) {
            throw new IllegalStateException(
                    EXPORT_SSEC_KEY + " has been removed; SSE-C keys cannot be exported to the file system");
        }

        List<IStorage> storages = new ArrayList<>();

        if (isAwsEnabled()) {
            // One publisher instance feeds both clients, so their metrics go to the same meter
            // registry.
            S3MetricPublisher s3MetricPublisher = new S3MetricPublisher(meterRegistry);
            // Separate async clients: non-multipart for direct requests; multipart for TransferManager streaming.
            this.s3AsyncClient = s3AsyncClientV2(getAccessKey(), getSecretAwsKey(), getRegion(), s3MetricPublisher, false);
            // Both clients share credentials, region, endpoint and HTTP settings, and only the
            // multipart flag differs; each call builds its own Netty HTTP client.
            this.s3MultipartClient = s3AsyncClientV2(getAccessKey(), getSecretAwsKey(), getRegion(), s3MetricPublisher, true);
            // The transfer manager runs on the same executor that is passed to S3V2Storage.
            this.s3TransferManager = S3TransferManager.builder()
                    .s3Client(this.s3MultipartClient)
                    .executor(s3ExecutorService)
                    .build();
            this.s3V2Storage = new S3V2Storage(this.s3AsyncClient, this.s3TransferManager,
                    s3ExecutorService, secretStorageKey(), getBucketName());
        }

        // Migration only takes effect with S3 enabled. In that case the disk back end is created
        // too, and the list holds disk first and S3 second.
        if (isAwsEnabled() && isAwsMigrate()) {
            this.diskStorage = new DiskStorage(getStorageHome(), secretStorageKey());
            storages.add(this.diskStorage);
            storages.add(this.s3V2Storage);
        } else if (isAwsEnabled()) {
            storages.add(this.s3V2Storage);
        } else if (getStorageHome() != null) {
            // Disk-only mode, taken when S3 is off and a storage home is configured.
            this.diskStorage = new DiskStorage(getStorageHome(), secretStorageKey());
            storages.add(this.diskStorage);
        } else {
            // Same condition and message as in storage, so an unconfigured system fails at
            // whichever of the two beans is built first.
            throw new IllegalStateException("Neither S3 Storage, nor Disk Storage could be initialized.");
        }

        // The returned list is a mutable ArrayList holding one or two entries.
        return storages;
    }
}
