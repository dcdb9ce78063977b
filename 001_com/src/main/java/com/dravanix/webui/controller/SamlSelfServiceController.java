/*
 * Serves JSON endpoints for managing the SAML relying party signing credentials. They report
 * details of the relying party and asserting party certificates, list the service provider URLs
 * and say whether SAML is on. They also generate, download and remove the relying party key pair
 * and certificate. Every endpoint first calls assertSelfServiceEnabled, so while the release flag
 * is off each one answers 404. Certificates come from SamlCredentialAdministration and settings
 * from ProvideSamlSettings, while the private helpers turn a certificate into display strings, a
 * file name, or a key size and validity window that fall back to defaults.
 */
package com.dravanix.webui.controller;

import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.server.security.domain.saml.application.SamlCredentialAdministration;
import com.dravanix.server.security.domain.saml.infrastructure.ProvideSamlSettings;
import com.dravanix.server.security.domain.saml.infrastructure.SamlSelfServiceException;
import com.dravanix.server.security.domain.saml.infrastructure.SpLocations;
import com.dravanix.server.security.domain.saml.model.SamlRpCertificateKeySize;
import com.dravanix.server.security.domain.saml.model.SamlRpCertificateTimeWindowValidity;
import com.dravanix.server.security.domain.saml.model.SamlValidationErrorCode;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Controller handling SAML SP certificate operations used in SecuAuth SAML configurations.
 */
@Log4j2
@RestController
@RequestMapping("/webui/admin/samlSelfService")
@RequiredArgsConstructor
public class SamlSelfServiceController {

	/** Message when a certificate is not available. */
	private static final String CERTIFICATE_NOT_AVAILABLE = "Certificate not available!";

	/** Message when a certificate is expired. */
	private static final String CERTIFICATE_EXPIRED = "Certificate expired!";

	/** SAML credential operations. */
	private final SamlCredentialAdministration samlCredentialAdministration;

	/** SAML settings provider. */
	private final ProvideSamlSettings provideSamlSettings;

	/** Resolves release flags for the current deployment. */
	private final ReleaseFlagResolver releaseFlagResolver;

	/** Ensures saml-self-service endpoints are only available when the flag is enabled. */
	private void assertSelfServiceEnabled() {
		// Each endpoint calls this before any other work, so with the flag off they answer 404
		// rather than a forbidden status.
		if (!releaseFlagResolver.isReleaseFlagEnabled("dravanix.releaseFlags.webui.secuauth.saml.selfService")) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
	}

	/**
	 * Fetches the following SAML certificates:
	 * <ul>
	 *     <li>relying party signing certificate</li>
	 *     <li>asserting party certificate</li>
	 * </ul>
	 *
	 * @return a map with the parsed certificate information as key-value pairs
	 */
	@GetMapping("/certificateDetails")
	public Map<String, Object> certificateDetails() {
		assertSelfServiceEnabled();

		// Filled step by step below; its values mix one Boolean with Strings.
		final Map<String, Object> certificationInfo = new HashMap<>();

		// The pair holds the relying party certificate first and the asserting party certificate
		// second, each as an Optional that may be empty.
		final var certificates = samlCredentialAdministration.retrieveSamlCertificatesInfo();

		final Optional<X509Certificate> optionalRelyingPartyCertificate = certificates._1();
		certificationInfo.put("isRelyingPartyCertificateAvailable", optionalRelyingPartyCertificate.isPresent());

		final String relyingPartyCertificateValidityInfo = getCertificateValidityInfo(
				optionalRelyingPartyCertificate);
		certificationInfo.put("relyingPartyCertificateValidityInterval", relyingPartyCertificateValidityInfo);

		// With no relying party certificate, the key size and validity entries are still filled,
		// with 4096 bits and one year.
		if (optionalRelyingPartyCertificate.isEmpty()) {
			certificationInfo.put("relyingPartyCertificateKeySize", SamlRpCertificateKeySize.SIZE_4096.toString());
			certificationInfo.put("relyingPartyCertificateTimeWindowValidity", SamlRpCertificateTimeWindowValidity.ONE_YEAR.toString());
		} else {
			// The extract helpers fall back to those same defaults when a certificate can't be
			// classified, so both keys are always present.
			certificationInfo.put("relyingPartyCertificateKeySize", extractKeySize(optionalRelyingPartyCertificate.get()).toString());
			certificationInfo.put("relyingPartyCertificateTimeWindowValidity", extractTimeIntervalValidity(optionalRelyingPartyCertificate.get()).toString());
		}

		final Optional<X509Certificate> optionalAssertingPartyCertificate = certificates._2();

		// For the asserting party only the subject and the validity text are reported; key size
		// and validity window are read only from the relying party certificate.
		final String assertingPartyCertificateInfo = getCertificateInfo(optionalAssertingPartyCertificate);
		certificationInfo.put("assertingPartyCertificateInfo", assertingPartyCertificateInfo);

		final String assertingPartyCertificateValidityInfo = getCertificateValidityInfo(
				optionalAssertingPartyCertificate);
		certificationInfo.put("assertingPartyCertificateValidityInterval", assertingPartyCertificateValidityInfo);

		return certificationInfo;
	}


	@GetMapping("/samlEndpoints")
	public Map<String, String> samlEndpoints() throws SamlSelfServiceException {
		assertSelfServiceEnabled();
		// When fromBaseUrl yields no locations, a warning is logged and a SamlSelfServiceException
		// carrying a user-facing message is thrown.
		final SpLocations spLocations = SpLocations.fromBaseUrl(provideSamlSettings.getBaseUrl())
				.orElseThrow(() -> {
					log.warn("SAML base URL is not configured. Please configure the base URL in system settings.");
					return new SamlSelfServiceException("SAML base URL is not configured. " +
							"Please configure the base URL in system settings before using SAML authentication.");
				});

		// Map.of builds an immutable map and throws NullPointerException on a null value. The
		// metadata URL is the origin with /saml/metadata appended: an origin of X gives
		// X/saml/metadata.
		return Map.of(
				"samlEntityId", spLocations.entityId(),
				"samlLoginUrl", spLocations.assertionConsumerService(),
				"samlLogoutUrl", spLocations.singleLogoutService(),
				"samlMetadataUrl", spLocations.origin() + "/saml/metadata"
		);
	}

	@GetMapping("/isSamlEnabled")
	public Map<String, Boolean> isSamlEnabled() {
		assertSelfServiceEnabled();
		// Wrapping the flag in a one-key map makes the response a JSON object with an enabled
		// field instead of a bare boolean.
		return Map.of("enabled", provideSamlSettings.isSamlEnabled());
	}

	/**
	 * Triggers generation of a key pair and certification for signing SAML assertions.
	 *
	 * @param keySize bit size of key pair
	 * @param timeWindowValidity validity time interval of the certificate in years
	 * @throws SamlSelfServiceException if the key size or the time window validity is invalid
	 */
	@PostMapping("/generateRpKeypairAndCertificate")
	@ResponseStatus(HttpStatus.OK)
	public void generateRelyingPartyKeypairAndCertificate(final Integer keySize, final Integer timeWindowValidity) {
		assertSelfServiceEnabled();
		// The key size is validated before the validity window, so a request with both values
		// invalid reports only the key size, and nothing is generated unless both pass.
		final var keySizeResult = SamlRpCertificateKeySize.from(keySize);
		// On failure the error code is logged and replaced by a message that names 2048 and 4096
		// bits as the choices.
		if (Result.hasFailed(keySizeResult)) {
			final var errorCode = Result.getFailure(keySizeResult);
			log.error("Failed to generate relying party certificate: {}", errorCode.getErrorCode());
			throw new SamlSelfServiceException("Failed to generate relying party certificate: Invalid key size. " +
					"Please select 2048 bits or 4096 bits. ");
		}

		final var timeWindowValidityResult = SamlRpCertificateTimeWindowValidity.from(timeWindowValidity);

		// The same pattern applies to the validity window, with a message naming 1, 2 or 3 years.
		if (Result.hasFailed(timeWindowValidityResult)) {
			final var errorCode = Result.getFailure(timeWindowValidityResult);
			log.error("Failed to generate relying party certificate: {}", errorCode.getErrorCode());
			throw new SamlSelfServiceException("Failed to generate relying party certificate: Invalid time window validity. " +
					"Please select 1, 2, or 3 years.");
		}

		// Both results are known to have succeeded at this point, so get() on each is reached only
		// with valid values.
		samlCredentialAdministration.generateRelyingPartyCredentialsAndPersist(keySizeResult.get(),
				timeWindowValidityResult.get());
	}

	@GetMapping("/downloadRpCertificate")
	public void downloadRelyingPartyCertificate(HttpServletResponse response) {
		assertSelfServiceEnabled();

		final var result = this.samlCredentialAdministration.retrieveRelyingPartyCertificate();

		try {

			// When retrieval fails, nothing is written and a SamlSelfServiceException is thrown
			// instead of answering with an empty body.
			if (Result.hasSucceeded(result)) {
				final X509Certificate relyingPartySigningCertificate = result.get();

				String certificateFileName = getCertificateFileName(relyingPartySigningCertificate);

				// Content type and disposition are set before any bytes are written, since headers
				// can't change once the output starts being committed.
				response.setContentType("application/octet-stream");
				// For a subject of CN=sp-signing the header becomes attachment;
				// filename=sp-signing.cer.
				response.setHeader(
						"Content-Disposition",
						"attachment; filename=" + certificateFileName
				);

				// getEncoded returns the certificate's DER bytes, which are written unchanged
				// under the binary content type.
				byte[] der = relyingPartySigningCertificate.getEncoded();

				response.getOutputStream().write(der);
			} else {
				log.error("Failed to retrieve relying party certificate: {}", Result.getFailure(result));
				throw new SamlSelfServiceException(CERTIFICATE_NOT_AVAILABLE);
			}

		} catch (IOException | CertificateEncodingException e) {
			// Encoding and I/O failures are rethrown as SamlSelfServiceException with the original
			// cause attached.
			throw new SamlSelfServiceException("Could not download the saml secutransfer certificate!", e);
		}
	}

	/**
	 * Triggers the removal of the relying party keypair and certificate.
	 */
	@PostMapping("/removeRpKeypairAndCertificate")
	@ResponseStatus(HttpStatus.OK)
	public void removeRelyingPartyKeyPairAndCertificate() {
		assertSelfServiceEnabled();
		// Removal is handed over entirely; this method does not check whether credentials existed
		// first.
		this.samlCredentialAdministration.removeRelyingPartyCredentials();
	}

	/**
	 * Returns the subject of the certificate, or a note if the certificate is not available.
	 */
	private static String getCertificateInfo(Optional<X509Certificate> optionalCertificate) {
		// An empty Optional yields the same not-available text that getCertificateValidityInfo
		// uses.
		if (optionalCertificate.isEmpty()) {
			return CERTIFICATE_NOT_AVAILABLE;
		}
		// The subject distinguished name is returned in X500Principal's display form, for example
		// CN=sp, O=Org.
		return optionalCertificate.get().getSubjectX500Principal().toString();
	}

	/**
	 * Get certificate validity information, or if expired return a message note that it is expired.
	 *
	 * @return certificate validity from [certificate not valid before] to [certificate not valid after], otherwise
	 * result {"Certificate expired!"} if expired
	 */
	private static String getCertificateValidityInfo(final Optional<X509Certificate> optionalCertificate) {
		if (optionalCertificate.isEmpty()) {
			return CERTIFICATE_NOT_AVAILABLE;
		}

		// Only expiry is checked, so a certificate whose notBefore lies in the future is still
		// reported with its interval.
		final var now = Instant.now();

		final X509Certificate certificate = optionalCertificate.get();
		final Instant notAfter = certificate.getNotAfter().toInstant();
		// isAfter is strict, so at exactly the notAfter instant the certificate still counts as
		// valid.
		if (now.isAfter(notAfter)) {
			return CERTIFICATE_EXPIRED;
		}

		// Date.toString renders each bound in the JVM default time zone, and the two are joined
		// with a spaced hyphen.
		return String.join(" - ", certificate.getNotBefore().toString(), certificate.getNotAfter().toString());
	}

	/**
	 * Get the certificate file name. Shows extension {@code .cer}. Removes prefix {@code CN=} if present.
	 *
	 * @param x509Certificate certificate
	 * @return certificate file name
	 */
	private static String getCertificateFileName(final X509Certificate x509Certificate) {
		// getName returns the RFC 2253 form, so for CN=sp,O=Org only the CN= prefix is stripped
		// and the file name becomes sp,O=Org.cer.
		final String principalName = x509Certificate.getSubjectX500Principal().getName();
		final String prefix = "CN=";

		String certificateFileName;
		if (principalName.startsWith(prefix)) {
			certificateFileName = principalName.substring(prefix.length());
		} else {
			certificateFileName = principalName;
		}

		certificateFileName = certificateFileName + ".cer";

		return certificateFileName;
	}

	// extract key size from certificate
	private SamlRpCertificateKeySize extractKeySize(final X509Certificate relyingPartyCertificate) {
		// Any failure to classify the certificate's key is logged and replaced by 4096, so the
		// details endpoint does not fail on an unusual key.
		final Either<SamlValidationErrorCode, SamlRpCertificateKeySize> keySize = SamlRpCertificateKeySize.from(relyingPartyCertificate);
		if (Result.hasFailed(keySize)) {
			log.error("Failed to extract key size from certificate: {}", Result.getFailure(keySize));
			return SamlRpCertificateKeySize.SIZE_4096;
		} else {
			return Result.getSuccess(keySize);
		}
	}

	// extract time window validity from certificate
	private SamlRpCertificateTimeWindowValidity extractTimeIntervalValidity(final X509Certificate relyingPartyCertificate) {
		// As with the key size, a validity window that can't be read from the certificate is
		// logged and replaced by one year.
		final Either<SamlValidationErrorCode, SamlRpCertificateTimeWindowValidity> timeWindowValidity = SamlRpCertificateTimeWindowValidity.from(relyingPartyCertificate);
		if (Result.hasFailed(timeWindowValidity)) {
			log.error("Failed to extract time window validity from certificate: {}", Result.getFailure(timeWindowValidity));
			return SamlRpCertificateTimeWindowValidity.ONE_YEAR;
		} else {
			return Result.getSuccess(timeWindowValidity);
		}
	}
}
