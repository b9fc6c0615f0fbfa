/*
 * Stand-in for the maker's SAMLAttribute (not served by any registry): a SAML attribute held as a
 * name, friendly name, extra XML attributes and one value (text or XML object); encrypted values
 * are RSA-encrypted with the receiver's certificate and Base64-encoded.
 */
package eu.garrevel.commons;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.util.Base64;

public class SAMLAttribute {

    private String name;
    private String friendlyName;
    private Map<String, String> unknownAttributes = new HashMap<String, String>();
    private String value;
    private XMLObject xmlObjectValue;
    private boolean required;
    private boolean valueCyphered;

    public SAMLAttribute(String name) {
        this.name = name;
    }

    public SAMLAttribute(String name, String value) {
        this(name, null, value);
    }

    public SAMLAttribute(String name, String friendlyName, String value) {
        this(name, friendlyName, (Map<String, String>) null, value);
    }

    public SAMLAttribute(String name, String friendlyName, Map<String, String> unknownAttributes, String value) {
        this.name = name;
        this.friendlyName = friendlyName;
        if (unknownAttributes != null) {
            this.unknownAttributes = unknownAttributes;
        }
        this.value = value;
    }

    public SAMLAttribute(String name, String friendlyName, Map<String, String> unknownAttributes, XMLObject value) {
        this(name, friendlyName, unknownAttributes, textOf(value));
        this.xmlObjectValue = value;
    }

    private static String textOf(XMLObject value) {
        if (value instanceof XSString) {
            return ((XSString) value).getValue();
        }
        if (value instanceof XSAny) {
            return ((XSAny) value).getTextContent();
        }
        return value == null || value.getDOM() == null ? null : value.getDOM().getTextContent();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFriendlyName() { return friendlyName; }
    public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
    public Map<String, String> getUnknownAttributes() { return unknownAttributes; }
    public void setUnknownAttributes(Map<String, String> unknownAttributes) { this.unknownAttributes = unknownAttributes; }
    public void addUnknownAttribute(String key, String value) { unknownAttributes.put(key, value); }
    public String getUnknownAttribute(String key) { return unknownAttributes.get(key); }
    public void removeUnknownAttribute(String key) { unknownAttributes.remove(key); }
    public boolean isRequired() { return required; }
    public void setRequired(boolean required) { this.required = required; }
    public boolean isValueCyphered() { return valueCyphered; }
    public String getValue() { return value; }
    public XMLObject getXMLObjectValue() { return xmlObjectValue; }

    public void setValue(String value) {
        this.value = value;
        this.xmlObjectValue = null;
        this.valueCyphered = false;
    }

    public String getDecryptedValue(String pkcs12Path, String certPassword, String certAlias, String privateKeyPassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pkcs12Path)) {
            keyStore.load(in, certPassword.toCharArray());
        }
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(certAlias, privateKeyPassword.toCharArray());
        return getDecryptedValue(keyStore.getCertificate(certAlias).getPublicKey(), privateKey);
    }

    public String getDecryptedValue(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        if (!valueCyphered) {
            return value;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.decode(value)), "UTF-8");
    }

    public void setEncryptedValue(String value, String certPath) throws Exception {
        setEncryptedValue(value, readCertificate(certPath));
    }

    public void setEncryptedValue(String value, X509Certificate cert) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        this.value = Base64.encodeBytes(cipher.doFinal(value.getBytes("UTF-8")), Base64.DONT_BREAK_LINES);
        this.xmlObjectValue = null;
        this.valueCyphered = true;
    }

    public void encryptValue(String certPath) throws Exception {
        setEncryptedValue(value, certPath);
    }

    public void encryptValue(X509Certificate cert) throws Exception {
        setEncryptedValue(value, cert);
    }

    public void decryptValue(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        setValue(getDecryptedValue(publicKey, privateKey));
    }

    private static X509Certificate readCertificate(String certPath) throws Exception {
        try (FileInputStream in = new FileInputStream(certPath)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
