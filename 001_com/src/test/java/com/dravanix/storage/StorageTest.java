/*
 * The file storage as StorageConfiguration assembles it when migrating to S3: a disk storage in a
 * temporary folder followed by an S3 storage against S3Mock, behind one StorageManager. The
 * configuration values come from a mocked LoadConfigService, and the storage key round-trips
 * through a mocked config manager.
 */
package com.dravanix.storage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.manager.storage.StorageManager;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.env.MockEnvironment;

import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;

class StorageTest {

    /**
     * The config key under which the generated storage key is saved and looked up. The saveValue
     * and findValue stubs in setUp match only this key.
     */
    private static final String SECRET_KEY = "dravanix.storage.secretkey";
    private static final String BUCKET = "storage-test";

    /**
     * JUnit gives each test a fresh folder, which becomes the disk storage's home.
     */
    @TempDir
    Path home;

    private final LoadConfigService loadConfigService = mock(LoadConfigService.class);
    private final IConfigManager configManager = mock(IConfigManager.class);
    /**
     * Holds the last value saved under the secret key, so findValue returns exactly what saveValue
     * received.
     */
    private final AtomicReference<Object> storedKey = new AtomicReference<>();
    private StorageConfiguration configuration;
    private ExecutorService executor;

    @BeforeEach
    void setUp() {
        // Any other string setting answers "". The more specific stubs that follow win over this
        // catch-all for their own keys.
        when(loadConfigService.loadValueString(anyString())).thenReturn("");
        when(loadConfigService.loadValueString("dravanix.storage.home")).thenReturn(home.toString());
        // The first call starts S3Mock; later tests in the same JVM reuse its endpoint.
        when(loadConfigService.loadValueString("dravanix.aws.endpoint")).thenReturn(S3MockServer.endpoint());
        when(loadConfigService.loadValueString("dravanix.aws.bucket.name")).thenReturn(BUCKET);
        when(loadConfigService.loadValueString("dravanix.aws.region.static")).thenReturn("us-east-1");
        when(loadConfigService.loadValueString("dravanix.aws.credentials.accessKey")).thenReturn("access");
        when(loadConfigService.loadValueString("dravanix.aws.credentials.secretKey")).thenReturn("secret");
        when(loadConfigService.loadValueBooleanPrimitive("dravanix.aws.enabled")).thenReturn(true);
        when(loadConfigService.loadValueBooleanPrimitive("dravanix.aws.migrate")).thenReturn(true);
        // Every int setting reads 30 and every long setting reads 8 × 1024 × 1024 = 8,388,608.
        when(loadConfigService.loadValueIntPrimitive(anyString())).thenReturn(30);
        when(loadConfigService.loadValueLongPrimitive(anyString())).thenReturn(8L * 1024 * 1024);
        // the generated storage key is saved once and found by the second back end
        doAnswer(invocation -> {
            // Argument 1 is the value being saved; argument 0 is the key, already matched by eq.
            storedKey.set(invocation.getArgument(1));
            return null;
        }).when(configManager).saveValue(eq(SECRET_KEY), any());
        when(configManager.findValue(SECRET_KEY)).thenAnswer(invocation -> storedKey.get());

        // The configuration is built by hand from the mocks, outside Spring, so tearDown has to
        // release it and its executor itself.
        configuration = new StorageConfiguration(configManager, loadConfigService);
        executor = configuration.s3ExecutorService(true);
    }

    @AfterEach
    void tearDown() {
        // Both calls run even after a failed test, so no executor threads outlive it.
        configuration.destroy();
        executor.shutdown();
    }

    @Test
    void aFileWrittenThroughTheManagerReadsBackFromDiskAndFromS3() throws Exception {
        List<IStorage> storages = configuration.storages(new MockEnvironment(), executor, new SimpleMeterRegistry());
        StorageManager storageManager = configuration.storageManager(configuration.globalQuota(), storages);
        // The fixed seed 42 gives the same 300,000 bytes on every run.
        byte[] content = new byte[300_000];
        new Random(42).nextBytes(content);

        // The manager's steps in order: reserve a slot for the byte count, write the stream under
        // the slot's id, then commit it.
        UUID slot = storageManager.allocate(content.length);
        String fingerprint = storageManager.write(slot.toString(), content.length, new ByteArrayInputStream(content));
        storageManager.commit(slot.toString());

        assertThat(storages).hasExactlyElementsOfTypes(DiskStorage.class, S3V2Storage.class);
        // The returned fingerprint is the content's MD5 in lowercase hex.
        assertThat(fingerprint).isEqualTo(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)));
        for (IStorage storage : storages) {
            // Each back end is read by the name slot + ".bin" and the slot id. Each must return
            // the plain bytes, so decryption happens on read.
            try (InputStream in = storage.getFile(slot + ".bin", slot.toString())) {
                assertThat(in.readAllBytes()).as(storage.getClass().getSimpleName()).isEqualTo(content);
            }
        }
        // on disk the file is encrypted; in S3Mock the object carries the SSE-C key's MD5
        assertThat(Files.readAllBytes(home.resolve(slot + ".bin"))).isNotEqualTo(content).hasSizeGreaterThan(content.length);
        // The saved value is a SecretKey, and its raw bytes must hash to the key MD5 that S3Mock
        // reports for the object.
        byte[] key = ((SecretKey) storedKey.get()).getEncoded();
        // A separate client with the same credentials and region. try-with-resources closes it
        // after the check.
        try (S3AsyncClient client = configuration.s3AsyncClientV2("access", "secret", "us-east-1", null, false)) {
            // A header request for the stored object; join waits for the asynchronous answer.
            HeadObjectResponse head = client.headObject(request -> request.bucket(BUCKET).key(slot + ".bin")).join();
            assertThat(head.sseCustomerAlgorithm()).isEqualTo(S3V2Storage.SSE_ALGORITHM);
            // The key digest is compared as Base64 of the 16-byte MD5, so the expected value is
            // built the same way.
            assertThat(head.sseCustomerKeyMD5()).isEqualTo(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(key)));
        }
    }

    @Test
    void refusesToStartWhenTheSsecKeyExportIsRequested() {
        // With the export property set to true, building the storages must fail with a message
        // that names the property.
        MockEnvironment environment = new MockEnvironment().withProperty(StorageConfiguration.EXPORT_SSEC_KEY, "true");

        assertThatThrownBy(() -> configuration.storages(environment, executor, new SimpleMeterRegistry()))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining(StorageConfiguration.EXPORT_SSEC_KEY);
    }
}
