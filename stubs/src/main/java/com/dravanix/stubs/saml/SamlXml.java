/*
 * XML plumbing shared by the OpenSAML 5 stand-ins and the IdP stand-in, done with the JDK's DOM
 * and XML-signature (javax.xml.crypto.dsig) APIs: safe parsing, serializing, the redirect
 * binding's DEFLATE encoding, and enveloped RSA-SHA256 signatures over an element with an ID.
 */
package com.dravanix.stubs.saml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class SamlXml {

    public static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    public static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
    public static final String DSIG = XMLSignature.XMLNS;

    private SamlXml() {
    }

    /** Parses namespace-aware with DOCTYPEs and external entities refused. */
    public static Document parse(String xml) {
        try {
            return builder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    public static Document newDocument() {
        try {
            return builder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    public static String toXml(Node node) {
        try {
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Child elements of the given namespace and local name, direct children only. */
    public static List<Element> children(Element parent, String ns, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && ns.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName())) {
                found.add(e);
            }
        }
        return found;
    }

    public static Element child(Element parent, String ns, String localName) {
        List<Element> found = children(parent, ns, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Descendants of the given namespace and local name, in document order. */
    public static List<Element> descendants(Element parent, String ns, String localName) {
        NodeList list = parent.getElementsByTagNameNS(ns, localName);
        List<Element> found = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            found.add((Element) list.item(i));
        }
        return found;
    }

    public static String base64Deflate(String xml) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String inflateBase64(String encoded) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InflaterOutputStream out = new InflaterOutputStream(bytes, new java.util.zip.Inflater(true))) {
            out.write(Base64.getMimeDecoder().decode(encoded));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a deflated SAML message", e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * Signs the element (enveloped, exclusive C14N, RSA-SHA256) over its ID attribute; the
     * signature goes before nextSibling (after the Issuer, as the SAML schema wants).
     */
    public static void sign(Element element, PrivateKey key, X509Certificate certificate, Node nextSibling) {
        try {
            declareNamespaces(element.getOwnerDocument());
            element.setIdAttribute("ID", true);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("#" + element.getAttribute("ID"),
                    factory.newDigestMethod(DigestMethod.SHA256, null),
                    List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
            KeyInfo keyInfo = null;
            if (certificate != null) {
                KeyInfoFactory keys = factory.getKeyInfoFactory();
                keyInfo = keys.newKeyInfo(List.of(keys.newX509Data(List.of(certificate))));
            }
            DOMSignContext context = nextSibling == null ? new DOMSignContext(key, element) : new DOMSignContext(key, element, nextSibling);
            context.setDefaultNamespacePrefix("ds");
            factory.newXMLSignature(signedInfo, keyInfo).sign(context);
        } catch (Exception e) {
            throw new IllegalStateException("Signing failed", e);
        }
    }

    /**
     * Declares every prefix the document uses on its root element, so that the canonical form
     * signed here is the one a receiver gets from the serialized document.
     */
    private static void declareNamespaces(Document document) {
        Element root = document.getDocumentElement();
        NodeList all = document.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node node = all.item(i);
            if (node.getPrefix() != null && !root.hasAttribute("xmlns:" + node.getPrefix())) {
                root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + node.getPrefix(), node.getNamespaceURI());
            }
        }
    }

    /**
     * Whether the element carries its own enveloped signature over its ID that one of the
     * certificates' keys verifies; the key in the signature's KeyInfo is never trusted.
     */
    public static boolean isSignedBy(Element element, Collection<X509Certificate> certificates) {
        Element signature = child(element, DSIG, "Signature");
        if (signature == null || !element.hasAttribute("ID")) {
            return false;
        }
        element.setIdAttribute("ID", true);
        for (X509Certificate certificate : certificates) {
            if (validates(signature, certificate.getPublicKey(), "#" + element.getAttribute("ID"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean validates(Element signatureElement, Key key, String expectedUri) {
        try {
            DOMValidateContext context = new DOMValidateContext(key, signatureElement);
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            // the one reference must cover the signed element itself, not some other part
            return references.size() == 1 && expectedUri.equals(((Reference) references.get(0)).getURI())
                    && signature.validate(context);
        } catch (Exception e) {
            return false;
        }
    }
}
