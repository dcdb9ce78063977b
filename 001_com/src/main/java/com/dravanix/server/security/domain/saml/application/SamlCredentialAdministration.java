/*
 * Administers the server's SAML relying-party signing credentials for the SAML self-service. It
 * reads the relying-party and asserting-party certificates from the SAML keystore, generates a
 * new RSA key pair with a self-signed certificate (SHA256withRSA, subject CN = host of the base
 * URL, valid from now for the chosen whole years) and stores it as the relying-party keystore
 * setting (PKCS#12, base64) with its password, and removes that keystore again. A password
 * already set is kept; otherwise a random one is stored with the keystore.
 */
package com.dravanix.server.security.domain.saml.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.security.domain.saml.infrastructure.ProvideSamlSettings;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCertificateType;
import com.dravanix.server.security.domain.saml.infrastructure.SamlCredentialsResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SamlKeyStoreService;
import com.dravanix.server.security.domain.saml.infrastructure.SamlSelfServiceException;
import com.dravanix.server.security.domain.saml.infrastructure.SpLocations;
import com.dravanix.server.security.domain.saml.model.SamlRpCertificateKeySize;
import com.dravanix.server.security.domain.saml.model.SamlRpCertificateTimeWindowValidity;
import com.dravanix.server.security.domain.saml.model.SamlValidationErrorCode;
import com.dravanix.util.CryptoUtil;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.springframework.stereotype.Service;

/**
 * The methods keep no state of their own between calls; each reads the keystore or settings afresh
 * through the injected services.
 */
@Log4j2
@Service
@RequiredArgsConstructor
public class SamlCredentialAdministration {

    /**
     * Must fit the RSA key pair made during generation, since the certificate is signed with that
     * pair's own private key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Used as the subject CN only when SpLocations can't be built from the configured base URL.
     */
    private static final String DEFAULT_COMMON_NAME = "dravanix-saml-sp";

    private final SamlKeyStoreService samlKeyStoreService;
    private final SamlCredentialsResolver samlCredentialsResolver;
    private final ProvideSamlSettings provideSamlSettings;
    private final LoadConfigService loadConfigService;
    private final IConfigManager configManager;

    /**
     * The relying-party certificate first, the asserting-party certificate second; each empty
     * when the keystore holds none.
     */
    public Tuple2<Optional<X509Certificate>, Optional<X509Certificate>> retrieveSamlCertificatesInfo() {
        // The keystore is fetched once, so both certificates come from the same keystore.
        final KeyStore keyStore = samlKeyStoreService.retrieveSamlKeyStore();
        return Tuple.of(
                Optional.ofNullable(samlCredentialsResolver.getCertificate(SamlCertificateType.RELYING_PARTY, keyStore)),
                Optional.ofNullable(samlCredentialsResolver.getCertificate(SamlCertificateType.ASSERTING_PARTY, keyStore)));
    }

    public Either<SamlValidationErrorCode, X509Certificate> retrieveRelyingPartyCertificate() {
        // Only the relying-party half of the pair is used; a missing certificate becomes a failure
        // result rather than an exception.
        return retrieveSamlCertificatesInfo()._1()
                .<Either<SamlValidationErrorCode, X509Certificate>>map(Result::success)
                .orElseGet(() -> Result.fail(SamlValidationErrorCode.RELYING_PARTY_CERTIFICATE_NOT_AVAILABLE));
    }

    public void generateRelyingPartyCredentialsAndPersist(final SamlRpCertificateKeySize keySize,
            final SamlRpCertificateTimeWindowValidity timeWindowValidity) {
        try {
            // One SecureRandom feeds the key pair, the certificate serial number and the fallback
            // password.
            final SecureRandom random = CryptoUtil.getInstance().createSecureRandom();
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize.getBits(), random);
            final KeyPair keyPair = generator.generateKeyPair();

            // Issuer and subject are the same name, and the certificate is signed with its own
            // private key, so it is self-signed.
            final X500Name subject = new X500Name("CN=" + commonName());
            final ZonedDateTime notBefore = ZonedDateTime.now(ZoneOffset.UTC);
            // The serial is a random non-negative number below 2^64. The end date is the start
            // plus whole calendar years in UTC, so two years from a given instant ends at the same
            // clock time two years later.
            final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(subject, new BigInteger(64, random), Date.from(notBefore.toInstant()),
                            Date.from(notBefore.plusYears(timeWindowValidity.getYears()).toInstant()), subject, keyPair.getPublic())
                            .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));

            // 24 random bytes encode to a 32-character base64 string with no padding. They are
            // drawn on every call but used only when no password is stored.
            final byte[] newPassword = new byte[24];
            random.nextBytes(newPassword);
            // A blank stored password counts as unset, so a stored password survives regeneration
            // unchanged.
            final String password = StringUtils.defaultIfBlank(loadConfigService.loadValueString(SamlKeyStoreService.RP_KEYSTORE_PASSWORD),
                    Base64.getEncoder().encodeToString(newPassword));
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // An empty PKCS#12 store has to be initialised with load(null, null) before any entry
            // can be set.
            keyStore.load(null, null);
            // The private key is stored under the relying-party alias with a one-certificate
            // chain. The same password protects both the entry and the whole store.
            keyStore.setKeyEntry(SamlCertificateType.RELYING_PARTY.getAlias(), keyPair.getPrivate(), password.toCharArray(),
                    new Certificate[] { certificate });
            final ByteArrayOutputStream stored = new ByteArrayOutputStream();
            keyStore.store(stored, password.toCharArray());

            // Keystore and password are saved in a single call, and the password is rewritten even
            // when it was kept. This keeps the stored password matching the keystore it opens.
            configManager.saveValues(Map.of(
                    SamlKeyStoreService.RP_KEYSTORE, Base64.getEncoder().encodeToString(stored.toByteArray()),
                    SamlKeyStoreService.RP_KEYSTORE_PASSWORD, password));
            log.info("New SAML relying party credentials generated ({} bits, valid for {} years)", keySize, timeWindowValidity);
        } catch (GeneralSecurityException | OperatorCreationException | IOException e) {
            // Saving is the last step of the try block, so a failure before it leaves the stored
            // settings untouched.
            throw new SamlSelfServiceException("The SAML relying party credentials could not be generated", e);
        }
    }

    public void removeRelyingPartyCredentials() {
        // Only the keystore is cleared; the password setting stays, so a later generation reuses
        // it.
        configManager.saveValues(Map.of(SamlKeyStoreService.RP_KEYSTORE, ""));
        log.info("SAML relying party credentials removed");
    }

    private String commonName() {
        // The CN is the host of the SP origin. For example, a base URL with host sso.example.org
        // yields CN=sso.example.org.
        return SpLocations.fromBaseUrl(provideSamlSettings.getBaseUrl())
                .map(locations -> URI.create(locations.origin()).getHost())
                .orElse(DEFAULT_COMMON_NAME);
    }
}
