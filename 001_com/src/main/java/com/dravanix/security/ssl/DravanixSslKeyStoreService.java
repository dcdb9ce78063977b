/*
 * Loads, changes and saves a JKS keystore whose bytes live in the file managed by
 * DravanixSslConfigFileService, and reports certificate changes to TlsCertificateAudit. Every public
 * operation reads the whole keystore fresh through loadKsInternal, changes it in memory, and
 * writes it back whole through store, so nothing is cached between calls. One constant store
 * password is used for both loading and storing. Audit calls run only after store has returned, so
 * a failed write leaves no audit record.
 */
package com.dravanix.security.ssl;

import com.dravanix.config.application.DravanixSslConfigFileService;
import com.dravanix.config.infrastructure.ConfigurationFileServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import nl.altindag.ssl.util.CertificateUtils;
import nl.altindag.ssl.util.KeyStoreUtils;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Log4j2
@AllArgsConstructor
@Component
public class DravanixSslKeyStoreService {

    /**
     * Store-level password passed to both loadKsInternal and store; keystore data written under
     * another value would fail to load.
     */
    private static final String PWD = "dravanix";

    private final DravanixSslConfigFileService dravanixSslConfigFileService;

    private final TlsCertificateAudit tlsCertificateAudit;

    public KeyStore loadKeyStore() {
        try {
            // Read failures are rethrown unchecked, so callers such as getCertificates declare no
            // checked exception.
            return loadKsInternal(PWD.toCharArray());
        } catch (ConfigurationFileServiceException e) {
            throw new RuntimeException("Could not load %s key store".formatted(dravanixSslConfigFileService.getKeystoreFileName()), e);
        }
    }

    @PreAuthorize("hasAuthority('ROLE_ROOT')")
    public void saveCertificatePemFormatted(String certificate) {
        try {
            var ks = loadKeyStore();
            // Parsing and setting entries happen only in memory; the file changes only at the
            // store call below.
            var stored = setCertificateEntries(certificate, ks);
            store(ks, PWD.toCharArray());
            // One audit call per alias, made after the write succeeded; the audit itself skips
            // unchanged or non-X.509 entries.
            stored.forEach((alias, entry) -> tlsCertificateAudit.stored(alias, entry.previous(),
                entry.current()));
        } catch (KeyStoreException | ConfigurationFileServiceException e) {
            throw new RuntimeException("Could not save certificate in %s keystore".formatted(dravanixSslConfigFileService.getKeystoreFileName()), e);
        }
    }

    /**
     * Adds every certificate in the PEM text as a trusted-certificate entry. Returns, per alias,
     * the certificate that alias held before this call and the one it holds now.
     */
    private static Map<String, StoredCertificate> setCertificateEntries(String certificateContent, KeyStore ks)
        throws KeyStoreException {
        var certificates = CertificateUtils.parsePemCertificate(certificateContent);
        var byAlias = new LinkedHashMap<String, StoredCertificate>();
        for (var certificate : certificates) {
            var alias = CertificateUtils.generateAlias(certificate);
            // When the library derives no alias, a random UUID is used, so such a certificate is
            // added as a new entry on every save.
            if (StringUtils.isEmpty(alias)) {
                alias = UUID.randomUUID().toString();
            }
            // Read before setCertificateEntry overwrites it; null when the alias was unused.
            var previous = ks.getCertificate(alias);
            ks.setCertificateEntry(alias, certificate);
            // If two certificates in one PEM map to the same alias, the merge keeps the first
            // previous and the last current. For example, the keystore holds Old at x and the PEM
            // holds A then B at x: the entries are (Old, A), then (A, B), and they merge to (Old,
            // B).
            byAlias.merge(alias, new StoredCertificate(previous, certificate),
                (existing, added) -> new StoredCertificate(existing.previous(), added.current()));
        }
        return byAlias;
    }

    @PreAuthorize("hasAuthority('ROLE_ROOT')")
    public void deleteCertificate(String alias) {
        try {
            var ks = loadKeyStore();
            // Captured before deleting so the audit can describe what was removed; a missing alias
            // gives null and so no audit record.
            var deleted = ks.getCertificate(alias);
            ks.deleteEntry(alias);
            store(ks, PWD.toCharArray());
            if (deleted instanceof X509Certificate certificate) {
                tlsCertificateAudit.deleted(alias, certificate);
            }
        } catch (KeyStoreException | ConfigurationFileServiceException e) {
            throw new RuntimeException("Could not delete certificate from %s keystore".formatted(dravanixSslConfigFileService.getKeystoreFileName()), e);
        }
    }


    /**
     * Each call reloads the keystore, so the map reflects the stored file at call time.
     */
    public Map<String, Certificate> getCertificates() {
        var ks = loadKeyStore();
        return KeyStoreUtils.getAliasToCertificate(ks);
    }


    /**
     * Stores a private key with its certificate chain under its own entry password, separate from
     * the store password. Unlike the certificate methods, this records no audit entry.
     */
    void savePrivateKeyEntry(String alias, KeyStore.PrivateKeyEntry privateKeyEntry, String password)
        throws KeyStoreException, ConfigurationFileServiceException {
        var ks = loadKeyStore();
        ks.setKeyEntry(alias, privateKeyEntry.getPrivateKey(), password.toCharArray(), privateKeyEntry.getCertificateChain());
        store(ks, PWD.toCharArray());
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, String password)
        throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
        var ks = loadKeyStore();
        // A wrong entry password surfaces as UnrecoverableEntryException; an absent alias, or an
        // entry that is not a private key, yields null.
        var entry = ks.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
        if (entry instanceof KeyStore.PrivateKeyEntry keyEntry) {
            return keyEntry;
        }
        return null;
    }

    private static boolean isKeystoreDataFound(byte[] keystoreData) {
        return keystoreData != null && keystoreData.length > 0;
    }

    private KeyStore loadKsInternal(char[] kp) throws ConfigurationFileServiceException {
        var keystoreData = dravanixSslConfigFileService.retrieveFile();
        // Missing or empty file data leaves the stream null, and KeyStore.load with a null stream
        // creates a new empty keystore, so the first save starts from nothing. try-with-resources
        // does not close a null resource.
        try (var inputStream = isKeystoreDataFound(keystoreData) ? new ByteArrayInputStream(keystoreData) : null) {
            var keyStore = KeyStore.getInstance("JKS");
            keyStore.load(inputStream, kp);
            return keyStore;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            throw new ConfigurationFileServiceException(
                "Could not read %s keystore data".formatted(dravanixSslConfigFileService.getKeystoreFileName()), e);
        }
    }

    private void store(KeyStore keyStore, char[] kp) throws ConfigurationFileServiceException {
        // The full keystore is serialized to memory first, so storeFile only ever receives
        // complete bytes. A failure from storeFile itself is rewrapped with the keystore file
        // name.
        try (var outputStream = new ByteArrayOutputStream()) {
            keyStore.store(outputStream, kp);
            dravanixSslConfigFileService.storeFile(outputStream.toByteArray());
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException |
                 ConfigurationFileServiceException e) {
            throw new ConfigurationFileServiceException(
                "Failed to dump %s keystore".formatted(dravanixSslConfigFileService.getKeystoreFileName()), e);
        }
    }

    /**
     * previous is null when the alias held no certificate before the save, which the audit reports
     * as an addition.
     */
    private record StoredCertificate(@Nullable Certificate previous, Certificate current) {

    }
}
