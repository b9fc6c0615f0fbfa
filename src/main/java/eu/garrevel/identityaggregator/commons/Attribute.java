/*
 * Wraps a single SAMLAttribute and forwards every call to it, so this class keeps no state of its
 * own. The id maps to the SAML attribute Name, and extended info maps to its unknown attributes.
 * toSAMLAttribute hands back the same wrapped instance, so changes made through either object are
 * seen by both.
 */
package eu.garrevel.identityaggregator.commons;

import eu.garrevel.commons.SAMLAttribute;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.opensaml.xml.XMLObject;

public class Attribute {

    /**
     * Holds all of this attribute's state. The field is package-private, so classes in this
     * package can reach the wrapped object directly.
     */
    SAMLAttribute samlAttribute;

    /**
     * Keeps the passed object itself rather than a copy, so later setters here also change the
     * caller's SAMLAttribute.
     */
    public Attribute(SAMLAttribute samlAttribute) {
        this.samlAttribute = samlAttribute;
    }

    public Attribute(String id) {
        samlAttribute = new SAMLAttribute(id);
    }

    public Attribute(String id, String value) {
        samlAttribute = new SAMLAttribute(id, value);
    }

    public Attribute(String id, String friendlyName, String value) {
        samlAttribute = new SAMLAttribute(id, friendlyName, value);
    }

    public Attribute(String id, String friendlyName, Map<String, String> extendedInfo, String value) {
        samlAttribute = new SAMLAttribute(id, friendlyName, extendedInfo, value);
    }

    public Attribute(String id, String friendlyName, Map<String, String> extendedInfo, XMLObject value) {
        samlAttribute = new SAMLAttribute(id, friendlyName, extendedInfo, value);
    }

    /**
     * The id is read from, and written to, the SAML attribute's Name.
     */
    public String getId() {
        return samlAttribute.getName();
    }

    public void setId(String id) {
        samlAttribute.setName(id);
    }

    public String getFriendlyName() {
        return samlAttribute.getFriendlyName();
    }

    public void setFriendlyName(String friendlyName) {
        samlAttribute.setFriendlyName(friendlyName);
    }

    /**
     * Extended info is kept as the wrapped attribute's unknown attributes, keyed by plain strings.
     * The getter, setter, add, lookup and remove methods below all work on that same map.
     */
    public Map<String, String> getExtendedInfo() {
        return samlAttribute.getUnknownAttributes();
    }

    public void setExtendedInfo(Map<String, String> extendedInfo) {
        samlAttribute.setUnknownAttributes(extendedInfo);
    }

    public void addExtendedInfo(String key, String value) {
        samlAttribute.addUnknownAttribute(key, value);
    }

    public String getExtendedInfo(String key) {
        return samlAttribute.getUnknownAttribute(key);
    }

    public void removeExtendedInfo(String key) {
        samlAttribute.removeUnknownAttribute(key);
    }

    public boolean isRequired() {
        return samlAttribute.isRequired();
    }

    public void setRequired(boolean required) {
        samlAttribute.setRequired(required);
    }
    
    public boolean isValueCyphered() {
        return samlAttribute.isValueCyphered();
    }

    public String getValue() {
        return samlAttribute.getValue();
    }

    public void setValue(String value) {
        samlAttribute.setValue(value);
    }

    /**
     * Each encryption and decryption overload passes its arguments straight through and declares
     * Exception, so callers must catch or rethrow whatever the wrapped call throws.
     */
    public String getDecryptedValue(String pkcs12Path, String certPassword, String certAlias, String privateKeyPassword) throws Exception {
        return samlAttribute.getDecryptedValue(pkcs12Path, certPassword, certAlias, privateKeyPassword);
    }

    public String getDecryptedValue(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        return samlAttribute.getDecryptedValue(publicKey, privateKey);
    }

    public void setEncryptedValue(String value, String certPath) throws Exception {
        samlAttribute.setEncryptedValue(value, certPath);
    }

    public void setEncryptedValue(String value, X509Certificate cert) throws Exception {
        samlAttribute.setEncryptedValue(value, cert);
    }

    public void encryptValue(String certPath) throws Exception {
        samlAttribute.encryptValue(certPath);
    }

    public void encryptValue(X509Certificate cert) throws Exception {
        samlAttribute.encryptValue(cert);
    }

    public void decryptValue(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        samlAttribute.decryptValue(publicKey, privateKey);
    }

    public XMLObject getXMLObjectValue() {
        return samlAttribute.getXMLObjectValue();
    }

    /**
     * Returns the wrapped instance, not a copy, so it shares state with this Attribute.
     */
    public SAMLAttribute toSAMLAttribute() {
        return samlAttribute;
    }
}
