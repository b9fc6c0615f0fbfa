/*
 * Stand-in for the maker's SAMLUtil (not served by any registry): builds, signs, validates,
 * encrypts, decrypts, encodes (HTTP-POST) and decodes SAML 2 messages with OpenSAML 2.
 */
package eu.garrevel.commons;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.common.impl.RandomIdentifierGenerator;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.encoding.HTTPPostEncoder;
import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthzDecisionQuery;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.encryption.Decrypter;
import org.opensaml.saml2.encryption.Encrypter;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.Endpoint;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.ws.transport.http.HttpServletResponseAdapter;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.EncryptionConstants;
import org.opensaml.xml.encryption.EncryptionParameters;
import org.opensaml.xml.encryption.InlineEncryptedKeyResolver;
import org.opensaml.xml.encryption.KeyEncryptionParameters;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.keyinfo.StaticKeyInfoCredentialResolver;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.signature.SignableXMLObject;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

public class SAMLUtil {

    private static final QName EXTENSIONS = new QName(SAMLConstants.SAML20P_NS, Extensions.LOCAL_NAME, SAMLConstants.SAML20P_PREFIX);
    private static VelocityEngine velocityEngine;

    public static synchronized void startLibrary() throws ConfigurationException {
        DefaultBootstrap.bootstrap();
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static Issuer issuer(String value) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(value);
        return issuer;
    }

    private static void prepare(RequestAbstractType request, String issuerId, String originIssuer, String destination,
            java.security.cert.X509Certificate cert) throws CertificateException {
        request.setID(new RandomIdentifierGenerator().generateIdentifier());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer(issuerId));
        request.setDestination(destination);
        if (originIssuer != null || cert != null) {
            Extensions extensions = build(EXTENSIONS);
            if (originIssuer != null) {
                extensions.getUnknownXMLObjects().add(issuer(originIssuer));
            }
            if (cert != null) {
                KeyInfo keyInfo = build(KeyInfo.DEFAULT_ELEMENT_NAME);
                X509Data data = build(X509Data.DEFAULT_ELEMENT_NAME);
                org.opensaml.xml.signature.X509Certificate x509 = build(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
                x509.setValue(Base64.encodeBytes(cert.getEncoded(), Base64.DONT_BREAK_LINES));
                data.getX509Certificates().add(x509);
                keyInfo.getX509Datas().add(data);
                extensions.getUnknownXMLObjects().add(keyInfo);
            }
            request.setExtensions(extensions);
        }
    }

    private static Subject subject(String subjectId, String subjectDomain) {
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameID = build(NameID.DEFAULT_ELEMENT_NAME);
        nameID.setValue(subjectId);
        nameID.setNameQualifier(subjectDomain);
        subject.setNameID(nameID);
        return subject;
    }

    private static Attribute toAttribute(SAMLAttribute samlAttribute) {
        Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
        attribute.setName(samlAttribute.getName());
        attribute.setFriendlyName(samlAttribute.getFriendlyName());
        if (samlAttribute.getUnknownAttributes() != null) {
            for (Map.Entry<String, String> entry : samlAttribute.getUnknownAttributes().entrySet()) {
                attribute.getUnknownAttributes().put(new QName(entry.getKey()), entry.getValue());
            }
        }
        if (samlAttribute.getValue() != null) {
            XSString value = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            value.setValue(samlAttribute.getValue());
            attribute.getAttributeValues().add(value);
        }
        return attribute;
    }

    public static AuthnRequest createAuthNRequest(String issuerId, String originIssuer, String destination,
            String assertionConsumerServiceURL) throws CertificateException {
        AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        prepare(request, issuerId, originIssuer, destination, null);
        request.setAssertionConsumerServiceURL(assertionConsumerServiceURL);
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        return request;
    }

    public static AttributeQuery createAttrQuery(String subjectId, String subjectDomain, String issuerId,
            String originIssuer, String destination, List<SAMLAttribute> attributes,
            java.security.cert.X509Certificate attrEncrX509Cert) throws CertificateException {
        AttributeQuery query = build(AttributeQuery.DEFAULT_ELEMENT_NAME);
        prepare(query, issuerId, originIssuer, destination, attrEncrX509Cert);
        query.setSubject(subject(subjectId, subjectDomain));
        for (SAMLAttribute attribute : attributes) {
            query.getAttributes().add(toAttribute(attribute));
        }
        return query;
    }

    public static AuthzDecisionQuery createAuthzQuery(String subjectId, String subjectDomain, String action,
            String resource, String issuerId, String originIssuer, String destination,
            java.security.cert.X509Certificate cert) throws CertificateException {
        AuthzDecisionQuery query = build(AuthzDecisionQuery.DEFAULT_ELEMENT_NAME);
        prepare(query, issuerId, originIssuer, destination, cert);
        query.setSubject(subject(subjectId, subjectDomain));
        query.setResource(resource);
        Action samlAction = build(Action.DEFAULT_ELEMENT_NAME);
        samlAction.setAction(action);
        query.getActions().add(samlAction);
        return query;
    }

    public static Assertion createAttrAssertion(String subjectId, List<SAMLAttribute> attributes) {
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(new RandomIdentifierGenerator().generateIdentifier());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(new DateTime());
        assertion.setSubject(subject(subjectId, null));
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        for (SAMLAttribute attribute : attributes) {
            statement.getAttributes().add(toAttribute(attribute));
        }
        assertion.getAttributeStatements().add(statement);
        return assertion;
    }

    @SuppressWarnings("rawtypes")
    public static Response createResponse(String issuerId, String inResponseTo, String destination, List assertions) {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(new RandomIdentifierGenerator().generateIdentifier());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(new DateTime());
        response.setIssuer(issuer(issuerId));
        response.setInResponseTo(inResponseTo);
        response.setDestination(destination);
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS_URI);
        status.setStatusCode(statusCode);
        status.setStatusMessage((StatusMessage) build(StatusMessage.DEFAULT_ELEMENT_NAME));
        response.setStatus(status);
        if (assertions != null) {
            for (Object assertion : assertions) {
                if (assertion instanceof EncryptedAssertion) {
                    response.getEncryptedAssertions().add((EncryptedAssertion) assertion);
                } else {
                    response.getAssertions().add((Assertion) assertion);
                }
            }
        }
        return response;
    }

    public static void insertAssertions(RequestAbstractType request, List<Assertion> assertions)
            throws XMLParserException, UnmarshallingException {
        if (assertions.isEmpty()) {
            return;
        }
        if (request.getExtensions() == null) {
            request.setExtensions((Extensions) build(EXTENSIONS));
        }
        for (Assertion assertion : assertions) {
            request.getExtensions().getUnknownXMLObjects().add(cloneAssertion(assertion));
        }
    }

    public static List<Assertion> recoverAssertions(Extensions extensions) {
        List<Assertion> assertions = new ArrayList<Assertion>();
        if (extensions != null) {
            for (XMLObject object : extensions.getUnknownXMLObjects()) {
                if (object instanceof Assertion) {
                    assertions.add((Assertion) object);
                }
            }
        }
        return assertions;
    }

    public static String recoverOriginIssuer(Extensions extensions) {
        if (extensions != null) {
            for (XMLObject object : extensions.getUnknownXMLObjects()) {
                if (object instanceof Issuer) {
                    return ((Issuer) object).getValue();
                }
            }
        }
        return null;
    }

    public static java.security.cert.X509Certificate recoverX509Certificate(Extensions extensions) throws CertificateException {
        if (extensions != null) {
            for (XMLObject object : extensions.getUnknownXMLObjects()) {
                if (object instanceof KeyInfo && !((KeyInfo) object).getX509Datas().isEmpty()) {
                    String value = ((KeyInfo) object).getX509Datas().get(0).getX509Certificates().get(0).getValue();
                    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.decode(value)));
                }
            }
        }
        return null;
    }

    public static java.security.cert.X509Certificate readX509Certificate(File file) throws CertificateException, IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    public static List<SAMLAttribute> getQueryAttributes(AttributeQuery query) {
        List<SAMLAttribute> attributes = new ArrayList<SAMLAttribute>();
        for (Attribute attribute : query.getAttributes()) {
            XMLObject value = attribute.getAttributeValues().isEmpty() ? null : attribute.getAttributeValues().get(0);
            attributes.add(new SAMLAttribute(attribute.getName(), attribute.getFriendlyName(), null, value));
        }
        return attributes;
    }

    public static List<Assertion> getAssertions(Response response) {
        return new ArrayList<Assertion>(response.getAssertions());
    }

    public static String searchInResponseTo(Response response) {
        return response.getInResponseTo();
    }

    private static KeyStore loadKeyStore(String pkcs12Path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pkcs12Path)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    private static BasicX509Credential credential(String pkcs12Path, String password, String alias, String keyPassword)
            throws Exception {
        KeyStore keyStore = loadKeyStore(pkcs12Path, password);
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate((java.security.cert.X509Certificate) keyStore.getCertificate(alias));
        credential.setPrivateKey((PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray()));
        return credential;
    }

    private static BasicX509Credential certificateCredential(String certPath) throws FileNotFoundException, CertificateException {
        BasicX509Credential credential = new BasicX509Credential();
        try (FileInputStream in = new FileInputStream(certPath)) {
            credential.setEntityCertificate((java.security.cert.X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
        } catch (IOException ex) {
            throw new CertificateException(ex);
        }
        return credential;
    }

    public static void signXML(SignableSAMLObject object, String pkcs12Path, String password, String alias,
            String keyPassword) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential(pkcs12Path, password, alias, keyPassword));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        object.setSignature(signature);
        Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
        Signer.signObject(signature);
    }

    public static void validateSign(SignableXMLObject object, String certPath)
            throws FileNotFoundException, CertificateException, ValidationException {
        Signature signature = object.getSignature();
        if (signature == null) {
            throw new ValidationException("Message is not signed");
        }
        new SAMLSignatureProfileValidator().validate(signature);
        new SignatureValidator(certificateCredential(certPath)).validate(signature);
    }

    public static EncryptedAssertion encryptAssertion(Assertion assertion, String certPath) throws Exception {
        EncryptionParameters encryptionParameters = new EncryptionParameters();
        encryptionParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
        KeyEncryptionParameters keyParameters = new KeyEncryptionParameters();
        keyParameters.setEncryptionCredential(certificateCredential(certPath));
        keyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        Encrypter encrypter = new Encrypter(encryptionParameters, keyParameters);
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
        return encrypter.encrypt(assertion);
    }

    public static Assertion decryptAssertion(EncryptedAssertion encryptedAssertion, String pkcs12Path, String password,
            String alias, String keyPassword) throws Exception {
        Credential credential = credential(pkcs12Path, password, alias, keyPassword);
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(credential),
                new InlineEncryptedKeyResolver());
        decrypter.setRootInNewDocument(true);
        return decrypter.decrypt(encryptedAssertion);
    }

    public static SAMLObject decodeSAML(HttpServletRequest request, SAMLMessageDecoder decoder) throws Exception {
        BasicSAMLMessageContext<SAMLObject, SAMLObject, NameID> context = new BasicSAMLMessageContext<SAMLObject, SAMLObject, NameID>();
        context.setInboundMessageTransport(new HttpServletRequestAdapter(request));
        decoder.decode(context);
        return context.getInboundSAMLMessage();
    }

    private static synchronized VelocityEngine getVelocityEngine() throws Exception {
        if (velocityEngine == null) {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.ENCODING_DEFAULT, "UTF-8");
            engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
            engine.setProperty("classpath.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine.init();
            velocityEngine = engine;
        }
        return velocityEngine;
    }

    public static void httpPost(HttpServletResponse response, String url, SAMLObject message, String relayState,
            String template) throws Exception {
        BasicSAMLMessageContext<SAMLObject, SAMLObject, NameID> context = new BasicSAMLMessageContext<SAMLObject, SAMLObject, NameID>();
        Endpoint endpoint = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        endpoint.setLocation(url);
        context.setPeerEntityEndpoint(endpoint);
        context.setOutboundSAMLMessage(message);
        context.setRelayState(relayState);
        context.setOutboundMessageTransport(new HttpServletResponseAdapter(response, false));
        new HTTPPostEncoder(getVelocityEngine(), template).encode(context);
    }

    public static String SAMLtoString(XMLObject object) {
        try {
            Element element = object.getDOM();
            if (element == null) {
                element = Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
            }
            return XMLHelper.nodeToString(element);
        } catch (MarshallingException ex) {
            return String.valueOf(object);
        }
    }

    public static XMLObject stringToSAML(String xml) throws XMLParserException, UnmarshallingException {
        BasicParserPool parserPool = new BasicParserPool();
        parserPool.setNamespaceAware(true);
        Element element = parserPool.parse(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .getDocumentElement();
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    public static Assertion cloneAssertion(Assertion assertion) throws XMLParserException, UnmarshallingException {
        return (Assertion) stringToSAML(SAMLtoString(assertion));
    }
}
