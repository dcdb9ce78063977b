/*
 * Stand-in for Spring Security's OpenSaml5AuthenticationProvider (OpenSAML 5 isn't served),
 * written with the JDK's XML and XML-signature APIs. It reads the IdP's SAML Response of a
 * Saml2AuthenticationToken: checks issuer, destination, status and InResponseTo, verifies the
 * XML signature on the response or on the assertion against the registration's asserting-party
 * verification certificates, runs the assertion validator (conditions, audience, recipient) and
 * hands the response to the response authentication converter, which by default gives a
 * Saml2Authentication with the NameID and attributes. Encrypted assertions are refused. The
 * tokens carry DOM elements where the library's carry OpenSAML objects.
 */
package org.springframework.security.saml2.provider.service.authentication;

import com.dravanix.stubs.saml.SamlXml;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class OpenSaml5AuthenticationProvider implements AuthenticationProvider {

    private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    private Converter<ResponseToken, ? extends AbstractAuthenticationToken> responseAuthenticationConverter = new ResponseAuthenticationConverter();
    private Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator = AssertionValidator.withDefaults();

    public void setResponseAuthenticationConverter(Converter<ResponseToken, ? extends AbstractAuthenticationToken> converter) {
        this.responseAuthenticationConverter = converter;
    }

    public void setAssertionValidator(Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator) {
        this.assertionValidator = assertionValidator;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return Saml2AuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Saml2AuthenticationToken token = (Saml2AuthenticationToken) authentication;
        RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
        Element response = parse(token.getSaml2Response());
        var assertingParty = registration.getAssertingPartyMetadata();

        String issuer = text(SamlXml.child(response, SamlXml.ASSERTION, "Issuer"));
        if (issuer != null && !issuer.equals(assertingParty.getEntityId())) {
            fail(Saml2ErrorCodes.INVALID_ISSUER, "Invalid issuer [" + issuer + "] for SAML response");
        }
        String destination = response.getAttribute("Destination");
        if (!destination.isEmpty() && !destination.equals(registration.getAssertionConsumerServiceLocation())) {
            fail(Saml2ErrorCodes.INVALID_DESTINATION, "Invalid destination [" + destination + "] for SAML response");
        }
        Element status = SamlXml.child(response, SamlXml.PROTOCOL, "Status");
        Element statusCode = status == null ? null : SamlXml.child(status, SamlXml.PROTOCOL, "StatusCode");
        if (statusCode == null || !SUCCESS.equals(statusCode.getAttribute("Value"))) {
            fail(Saml2ErrorCodes.INVALID_RESPONSE, "Invalid status [" + (statusCode == null ? null : statusCode.getAttribute("Value")) + "] for SAML response");
        }
        String inResponseTo = response.getAttribute("InResponseTo");
        AbstractSaml2AuthenticationRequest request = token.getAuthenticationRequest();
        if (!inResponseTo.isEmpty() && (request == null || !inResponseTo.equals(request.getId()))) {
            fail(Saml2ErrorCodes.INVALID_IN_RESPONSE_TO, "The InResponseTo attribute [" + inResponseTo + "] does not match the ID of the AuthNRequest");
        }
        // Spring Security's provider decrypts an EncryptedAssertion with the registration's
        // decryption credentials; this stub never decrypts, and it fails any response holding one
        // with DECRYPTION_ERROR before any signature is checked.
        if (!SamlXml.children(response, SamlXml.ASSERTION, "EncryptedAssertion").isEmpty()) {
            fail(Saml2ErrorCodes.DECRYPTION_ERROR, "Encrypted assertions are not supported");
        }
        List<X509Certificate> certificates = registration.getAssertingPartyMetadata().getVerificationX509Credentials().stream()
                .map(Saml2X509Credential::getCertificate).toList();
        boolean responseSigned = SamlXml.isSignedBy(response, certificates);
        if (SamlXml.child(response, SamlXml.DSIG, "Signature") != null && !responseSigned) {
            fail(Saml2ErrorCodes.INVALID_SIGNATURE, "Invalid signature for SAML Response [" + response.getAttribute("ID") + "]");
        }
        List<Element> assertions = SamlXml.children(response, SamlXml.ASSERTION, "Assertion");
        if (assertions.isEmpty()) {
            fail(Saml2ErrorCodes.MALFORMED_RESPONSE_DATA, "No assertions found in response.");
        }
        for (Element assertion : assertions) {
            if (!responseSigned && !SamlXml.isSignedBy(assertion, certificates)) {
                fail(Saml2ErrorCodes.INVALID_SIGNATURE, "Invalid signature for SAML Assertion [" + assertion.getAttribute("ID") + "]");
            }
            String assertionIssuer = text(SamlXml.child(assertion, SamlXml.ASSERTION, "Issuer"));
            if (!assertingParty.getEntityId().equals(assertionIssuer)) {
                fail(Saml2ErrorCodes.INVALID_ISSUER, "Invalid issuer [" + assertionIssuer + "] for SAML assertion");
            }
            Saml2ResponseValidatorResult result = assertionValidator.convert(new AssertionToken(assertion, token));
            if (result != null && result.hasErrors()) {
                Saml2Error first = result.getErrors().iterator().next();
                throw new Saml2AuthenticationException(first);
            }
        }
        AbstractAuthenticationToken authenticated = responseAuthenticationConverter.convert(new ResponseToken(response, token));
        if (authenticated != null) {
            authenticated.setDetails(token.getDetails());
        }
        return authenticated;
    }

    private static Element parse(String xml) {
        try {
            Document document = SamlXml.parse(xml);
            Element root = document.getDocumentElement();
            if (SamlXml.PROTOCOL.equals(root.getNamespaceURI()) && "Response".equals(root.getLocalName())) {
                return root;
            }
        } catch (IllegalArgumentException e) {
            throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.MALFORMED_RESPONSE_DATA, e.getMessage()), e);
        }
        throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.MALFORMED_RESPONSE_DATA, "Not a SAML 2 Response"));
    }

    private static void fail(String code, String description) {
        throw new Saml2AuthenticationException(new Saml2Error(code, description));
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** The response (a samlp:Response element) and the token it came in. */
    public static class ResponseToken {
        private final Element response;
        private final Saml2AuthenticationToken token;

        ResponseToken(Element response, Saml2AuthenticationToken token) {
            this.response = response;
            this.token = token;
        }

        public Element getResponse() {
            return response;
        }

        public Saml2AuthenticationToken getToken() {
            return token;
        }
    }

    /** One saml:Assertion element of the response and the token it came in. */
    public static class AssertionToken {
        private final Element assertion;
        private final Saml2AuthenticationToken token;

        AssertionToken(Element assertion, Saml2AuthenticationToken token) {
            this.assertion = assertion;
            this.token = token;
        }

        public Element getAssertion() {
            return assertion;
        }

        public Saml2AuthenticationToken getToken() {
            return token;
        }
    }

    /**
     * The default assertion checks: NotBefore/NotOnOrAfter of the conditions and of the bearer
     * subject confirmation (with five minutes of clock skew), the audience and the recipient.
     */
    public static final class AssertionValidator implements Converter<AssertionToken, Saml2ResponseValidatorResult> {
        private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);

        public static AssertionValidator withDefaults() {
            return new AssertionValidator();
        }

        @Override
        public Saml2ResponseValidatorResult convert(AssertionToken token) {
            Element assertion = token.getAssertion();
            RelyingPartyRegistration registration = token.getToken().getRelyingPartyRegistration();
            String id = assertion.getAttribute("ID");
            Instant now = Instant.now();
            List<Saml2Error> errors = new ArrayList<>();
            Element conditions = SamlXml.child(assertion, SamlXml.ASSERTION, "Conditions");
            if (conditions != null) {
                checkWindow(conditions, now, "Assertion [" + id + "]", errors);
                for (Element restriction : SamlXml.children(conditions, SamlXml.ASSERTION, "AudienceRestriction")) {
                    boolean ours = SamlXml.children(restriction, SamlXml.ASSERTION, "Audience").stream()
                            .anyMatch(audience -> audience.getTextContent().trim().equals(registration.getEntityId()));
                    if (!ours) {
                        errors.add(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION, "Assertion [" + id + "] is not intended for audience [" + registration.getEntityId() + "]"));
                    }
                }
            }
            Element subject = SamlXml.child(assertion, SamlXml.ASSERTION, "Subject");
            if (subject == null) {
                errors.add(new Saml2Error(Saml2ErrorCodes.SUBJECT_NOT_FOUND, "Assertion [" + id + "] is missing a subject"));
            } else {
                for (Element confirmation : SamlXml.children(subject, SamlXml.ASSERTION, "SubjectConfirmation")) {
                    Element data = SamlXml.child(confirmation, SamlXml.ASSERTION, "SubjectConfirmationData");
                    if (data == null) {
                        continue;
                    }
                    checkWindow(data, now, "Subject confirmation of assertion [" + id + "]", errors);
                    String recipient = data.getAttribute("Recipient");
                    if (!recipient.isEmpty() && !recipient.equals(registration.getAssertionConsumerServiceLocation())) {
                        errors.add(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION, "Invalid recipient [" + recipient + "] of assertion [" + id + "]"));
                    }
                }
            }
            return errors.isEmpty() ? Saml2ResponseValidatorResult.success() : Saml2ResponseValidatorResult.failure(errors);
        }

        private static void checkWindow(Element element, Instant now, String what, List<Saml2Error> errors) {
            String notBefore = element.getAttribute("NotBefore");
            String notOnOrAfter = element.getAttribute("NotOnOrAfter");
            if (!notBefore.isEmpty() && now.plus(CLOCK_SKEW).isBefore(Instant.parse(notBefore))) {
                errors.add(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION, what + " is not yet valid (NotBefore " + notBefore + ")"));
            }
            if (!notOnOrAfter.isEmpty() && !now.minus(CLOCK_SKEW).isBefore(Instant.parse(notOnOrAfter))) {
                errors.add(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION, what + " has expired (NotOnOrAfter " + notOnOrAfter + ")"));
            }
        }
    }

    /**
     * The default response conversion: a Saml2Authentication whose principal carries the NameID,
     * the attributes (name to values) and the session indexes of the first assertion.
     */
    public static final class ResponseAuthenticationConverter implements Converter<ResponseToken, Saml2Authentication> {

        @Override
        public Saml2Authentication convert(ResponseToken responseToken) {
            Element assertion = SamlXml.child(responseToken.getResponse(), SamlXml.ASSERTION, "Assertion");
            Element subject = assertion == null ? null : SamlXml.child(assertion, SamlXml.ASSERTION, "Subject");
            Element nameId = subject == null ? null : SamlXml.child(subject, SamlXml.ASSERTION, "NameID");
            if (nameId == null) {
                throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.SUBJECT_NOT_FOUND, "Assertion is missing a subject NameID"));
            }
            Map<String, List<Object>> attributes = new LinkedHashMap<>();
            for (Element attribute : SamlXml.descendants(assertion, SamlXml.ASSERTION, "Attribute")) {
                List<Object> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), _ -> new ArrayList<>());
                // Each value is kept as its trimmed text, so a value typed in the XML as an
                // integer, boolean or date still arrives as a String; Spring Security's converter
                // turns such typed values into Integer, Boolean or Instant.
                SamlXml.children(attribute, SamlXml.ASSERTION, "AttributeValue").forEach(value -> values.add(value.getTextContent().trim()));
            }
            List<String> sessionIndexes = SamlXml.children(assertion, SamlXml.ASSERTION, "AuthnStatement").stream()
                    .map(statement -> statement.getAttribute("SessionIndex")).filter(index -> !index.isEmpty()).toList();
            var principal = new DefaultSaml2AuthenticatedPrincipal(nameId.getTextContent().trim(), attributes, sessionIndexes);
            Saml2AuthenticationToken token = responseToken.getToken();
            principal.setRelyingPartyRegistrationId(token.getRelyingPartyRegistration().getRegistrationId());
            return new Saml2Authentication(principal, token.getSaml2Response(), AuthorityUtils.createAuthorityList("ROLE_USER"));
        }
    }
}
