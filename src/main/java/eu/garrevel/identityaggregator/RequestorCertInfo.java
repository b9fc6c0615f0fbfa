/*
 * Plain holder of certificate details that other code fills through setters and reads through
 * getters. It does no parsing or checking of its own, so every field keeps whatever value was last
 * set. Fields never set stay at their defaults: 0, null or false.
 */
package eu.garrevel.identityaggregator;

import java.util.Date;

/**
 * Details of the attribute requestor's certificate, shown on the consent page.
 */
public class RequestorCertInfo {

    /**
     * Defaults to 0 until set, and no range is enforced here.
     */
    private int version;
    private String serialNumber;
    private String issuer;
    private String subject;
    /**
     * Date is mutable, and the getter and setter pass the same object without copying it. Changing
     * a returned Date therefore changes the value held here.
     */
    private Date validNotBefore;
    private Date validNotAfter;
    private String fingerprint;
    private String publicKeyType;
    private String publicKey;
    private String encodedCertificate;
    /**
     * Holds only what a caller set, and is false until then. Nothing here compares validNotBefore
     * or validNotAfter with the current time.
     */
    private boolean valid;

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }
    public String getIssuer() { return issuer; }
    public void setIssuer(String issuer) { this.issuer = issuer; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public Date getValidNotBefore() { return validNotBefore; }
    public void setValidNotBefore(Date validNotBefore) { this.validNotBefore = validNotBefore; }
    public Date getValidNotAfter() { return validNotAfter; }
    public void setValidNotAfter(Date validNotAfter) { this.validNotAfter = validNotAfter; }
    public String getFingerprint() { return fingerprint; }
    public void setFingerprint(String fingerprint) { this.fingerprint = fingerprint; }
    public String getPublicKeyType() { return publicKeyType; }
    public void setPublicKeyType(String publicKeyType) { this.publicKeyType = publicKeyType; }
    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
    public String getEncodedCertificate() { return encodedCertificate; }
    public void setEncodedCertificate(String encodedCertificate) { this.encodedCertificate = encodedCertificate; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
}
