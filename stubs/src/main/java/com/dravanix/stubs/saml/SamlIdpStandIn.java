/*
 * Stand-in for the SAML 2 identity provider the server trusts: it issues SAML Responses for a
 * user (NameID, attributes, audience, destination, optional InResponseTo) whose assertion it
 * signs with its own key. The default key pair and self-signed certificate are kept under
 * saml/ in this module's resources; the certificate is the one the server's default setting
 * dravanix.saml.idp.certificate trusts. main prints an auto-submitting HTML form that posts such
 * a response to the server's assertion consumer service, for a login by hand.
 */
package com.dravanix.stubs.saml;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlIdpStandIn {

    public static final String DEFAULT_ENTITY_ID = "http://127.0.0.1:8080/saml-idp-stand-in";

    private final String entityId;
    private final PrivateKey key;
    private final X509Certificate certificate;

    public SamlIdpStandIn(String entityId, PrivateKey key, X509Certificate certificate) {
        this.entityId = entityId;
        this.key = key;
        this.certificate = certificate;
    }

    /** The IdP with the key pair kept in the resources. */
    public static SamlIdpStandIn withDefaultKey() {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(resource("saml/idp-cert.pem"));
            byte[] der = Base64.getMimeDecoder().decode(new String(resource("saml/idp-key.pem").readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", ""));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            return new SamlIdpStandIn(DEFAULT_ENTITY_ID, key, certificate);
        } catch (Exception e) {
            throw new IllegalStateException("The IdP stand-in's key pair can't be read", e);
        }
    }

    /** An IdP of the same entity ID that signs with a fresh key nobody trusts. */
    public static SamlIdpStandIn withUntrustedKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return new SamlIdpStandIn(DEFAULT_ENTITY_ID, generator.generateKeyPair().getPrivate(), null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static InputStream resource(String name) {
        return SamlIdpStandIn.class.getClassLoader().getResourceAsStream(name);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * The base64 SAMLResponse for the user: status Success, one assertion (signed) valid for five
     * minutes, with a bearer subject confirmation for the destination.
     */
    public String response(String nameId, Map<String, List<String>> attributes, String audience, String destination, String inResponseTo) {
        Instant now = Instant.now();
        Document document = SamlXml.newDocument();
        Element response = element(document, SamlXml.PROTOCOL, "saml2p:Response");
        document.appendChild(response);
        response.setAttribute("ID", "_" + UUID.randomUUID());
        response.setAttribute("Version", "2.0");
        response.setAttribute("IssueInstant", now.toString());
        response.setAttribute("Destination", destination);
        if (inResponseTo != null) {
            response.setAttribute("InResponseTo", inResponseTo);
        }
        response.appendChild(element(document, SamlXml.ASSERTION, "saml2:Issuer")).setTextContent(entityId);
        Element status = (Element) response.appendChild(element(document, SamlXml.PROTOCOL, "saml2p:Status"));
        ((Element) status.appendChild(element(document, SamlXml.PROTOCOL, "saml2p:StatusCode")))
                .setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

        Element assertion = (Element) response.appendChild(element(document, SamlXml.ASSERTION, "saml2:Assertion"));
        assertion.setAttribute("ID", "_" + UUID.randomUUID());
        assertion.setAttribute("Version", "2.0");
        assertion.setAttribute("IssueInstant", now.toString());
        Element issuer = (Element) assertion.appendChild(element(document, SamlXml.ASSERTION, "saml2:Issuer"));
        issuer.setTextContent(entityId);
        Element subject = (Element) assertion.appendChild(element(document, SamlXml.ASSERTION, "saml2:Subject"));
        Element name = (Element) subject.appendChild(element(document, SamlXml.ASSERTION, "saml2:NameID"));
        name.setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        name.setTextContent(nameId);
        Element confirmation = (Element) subject.appendChild(element(document, SamlXml.ASSERTION, "saml2:SubjectConfirmation"));
        confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
        Element data = (Element) confirmation.appendChild(element(document, SamlXml.ASSERTION, "saml2:SubjectConfirmationData"));
        data.setAttribute("NotOnOrAfter", now.plus(Duration.ofMinutes(5)).toString());
        data.setAttribute("Recipient", destination);
        if (inResponseTo != null) {
            data.setAttribute("InResponseTo", inResponseTo);
        }
        Element conditions = (Element) assertion.appendChild(element(document, SamlXml.ASSERTION, "saml2:Conditions"));
        conditions.setAttribute("NotBefore", now.minusSeconds(5).toString());
        conditions.setAttribute("NotOnOrAfter", now.plus(Duration.ofMinutes(5)).toString());
        conditions.appendChild(element(document, SamlXml.ASSERTION, "saml2:AudienceRestriction"))
                .appendChild(element(document, SamlXml.ASSERTION, "saml2:Audience")).setTextContent(audience);
        Element authn = (Element) assertion.appendChild(element(document, SamlXml.ASSERTION, "saml2:AuthnStatement"));
        authn.setAttribute("AuthnInstant", now.toString());
        authn.setAttribute("SessionIndex", "_" + UUID.randomUUID());
        authn.appendChild(element(document, SamlXml.ASSERTION, "saml2:AuthnContext"))
                .appendChild(element(document, SamlXml.ASSERTION, "saml2:AuthnContextClassRef"))
                .setTextContent("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        Element statement = (Element) assertion.appendChild(element(document, SamlXml.ASSERTION, "saml2:AttributeStatement"));
        attributes.forEach((attributeName, values) -> {
            Element attribute = (Element) statement.appendChild(element(document, SamlXml.ASSERTION, "saml2:Attribute"));
            attribute.setAttribute("Name", attributeName);
            values.forEach(value -> attribute.appendChild(element(document, SamlXml.ASSERTION, "saml2:AttributeValue")).setTextContent(value));
        });
        SamlXml.sign(assertion, key, certificate, issuer.getNextSibling());
        return Base64.getEncoder().encodeToString(SamlXml.toXml(document).getBytes(StandardCharsets.UTF_8));
    }

    private static Element element(Document document, String ns, String qualifiedName) {
        return document.createElementNS(ns, qualifiedName);
    }

    /**
     * Usage: SamlIdpStandIn BASE_URL EMAIL [USERNAME] — prints an HTML page that posts a response
     * for the user to BASE_URL/saml/SSO (audience BASE_URL/saml/metadata).
     */
    public static void main(String[] args) {
        String baseUrl = args.length > 0 ? args[0] : "https://127.0.0.1:8443";
        String email = args.length > 1 ? args[1] : "saml.user@example.org";
        String username = args.length > 2 ? args[2] : email;
        String acs = baseUrl + "/saml/SSO";
        String response = withDefaultKey().response(email, Map.of("email", List.of(email), "username", List.of(username)),
                baseUrl + "/saml/metadata", acs, null);
        System.out.println("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acs + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/></form></body></html>");
    }
}
