/*
 * Stand-in for Spring Security's OpenSaml5MetadataResolver (OpenSAML 5 isn't served): writes the
 * service provider's SAML 2 metadata (EntityDescriptor with one SPSSODescriptor) of a
 * relying-party registration with the JDK's DOM: entity ID, signing and encryption certificates,
 * single logout service, NameID format and the assertion consumer service.
 */
package org.springframework.security.saml2.provider.service.metadata;

import com.dravanix.stubs.saml.SamlXml;

import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.Collection;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class OpenSaml5MetadataResolver implements Saml2MetadataResolver {

    @Override
    public String resolve(RelyingPartyRegistration registration) {
        Document document = SamlXml.newDocument();
        Element entity = document.createElementNS(SamlXml.METADATA, "md:EntityDescriptor");
        entity.setAttribute("entityID", registration.getEntityId());
        document.appendChild(entity);
        Element sp = md(entity, "SPSSODescriptor");
        sp.setAttribute("AuthnRequestsSigned", String.valueOf(registration.isAuthnRequestsSigned()));
        sp.setAttribute("WantAssertionsSigned", "true");
        sp.setAttribute("protocolSupportEnumeration", SamlXml.PROTOCOL);
        keyDescriptors(sp, registration.getSigningX509Credentials(), "signing");
        keyDescriptors(sp, registration.getDecryptionX509Credentials(), "encryption");
        if (registration.getSingleLogoutServiceLocation() != null) {
            for (var binding : registration.getSingleLogoutServiceBindings()) {
                Element slo = md(sp, "SingleLogoutService");
                slo.setAttribute("Binding", binding.getUrn());
                slo.setAttribute("Location", registration.getSingleLogoutServiceLocation());
                if (registration.getSingleLogoutServiceResponseLocation() != null) {
                    slo.setAttribute("ResponseLocation", registration.getSingleLogoutServiceResponseLocation());
                }
            }
        }
        if (registration.getNameIdFormat() != null) {
            md(sp, "NameIDFormat").setTextContent(registration.getNameIdFormat());
        }
        Element acs = md(sp, "AssertionConsumerService");
        acs.setAttribute("Binding", registration.getAssertionConsumerServiceBinding().getUrn());
        acs.setAttribute("Location", registration.getAssertionConsumerServiceLocation());
        acs.setAttribute("index", "1");
        return SamlXml.toXml(document);
    }

    private static Element md(Element parent, String name) {
        Element element = parent.getOwnerDocument().createElementNS(SamlXml.METADATA, "md:" + name);
        parent.appendChild(element);
        return element;
    }

    private static void keyDescriptors(Element sp, Collection<Saml2X509Credential> credentials, String use) {
        for (Saml2X509Credential credential : credentials) {
            Element descriptor = md(sp, "KeyDescriptor");
            descriptor.setAttribute("use", use);
            var document = sp.getOwnerDocument();
            Element keyInfo = document.createElementNS(SamlXml.DSIG, "ds:KeyInfo");
            Element data = document.createElementNS(SamlXml.DSIG, "ds:X509Data");
            Element certificate = document.createElementNS(SamlXml.DSIG, "ds:X509Certificate");
            try {
                certificate.setTextContent(Base64.getEncoder().encodeToString(credential.getCertificate().getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
            descriptor.appendChild(keyInfo).appendChild(data).appendChild(certificate);
        }
    }
}
