/*
 * Wraps a SAML Response and exposes its ID, status, issuer, assertions and the tokens built from
 * them, computing most derived values lazily and caching them in fields. Plain assertions and
 * decrypted encrypted assertions are merged into one cached list, which feeds token building;
 * attributes and the domain are read from that list or from the tokens. Decryption reads the
 * key-store fields, so setCredentialsInfo must run before the first call that reaches
 * getAssertions (getTokens, getAttributes or getDomain), because the merged list is built only
 * once.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Token;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.Response;

public class SAMLResponseMessage extends ResponseMessage {
    private Response samlResponse;
    private List<Assertion> assertions = null;
    /**
     * Cached on the first getInResponseTo call; a null result is looked up again on the next call.
     */
    private String inResponseTo = null;
    private List<Token> tokens = null;
    private String API_PKCS12_PATH, API_PKCS12_PASSWORD, API_PKCS12_CERT_ALIAS, API_PRIVATE_KEY_PASSWORD;

    public SAMLResponseMessage(Response samlResponse) {
        this.samlResponse = samlResponse;
    }

    public String getId() {
        return samlResponse.getID();
    }
    
    public String getInResponseTo() {
        if (inResponseTo == null) {
            inResponseTo = SAMLUtil.searchInResponseTo(samlResponse);
        }
        return inResponseTo;
    }

    /**
     * Builds the merged list on the first call: plain assertions first, then decrypted ones. If
     * decryption throws, the error is logged and only the plain assertions are kept. The list is
     * not rebuilt later, even if credentials change.
     */
    private List<Assertion> getAssertions() {
        if (assertions == null) {
            assertions = new ArrayList<Assertion>();
            if (samlResponse.getAssertions() != null && !samlResponse.getAssertions().isEmpty()) {
                assertions.addAll(SAMLUtil.getAssertions(samlResponse));
            }
            if (samlResponse.getEncryptedAssertions() != null && !samlResponse.getEncryptedAssertions().isEmpty()) {
                try {
                    // decryptAssertions returns only after every assertion is decrypted, so one
                    // failure adds none of the encrypted assertions.
                    assertions.addAll(decryptAssertions(samlResponse.getEncryptedAssertions()));
                } catch (Exception ex) {
                    Logger.getLogger(SAMLResponseMessage.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return assertions;
    }

    /**
     * Decrypts each encrypted assertion in order with the stored key-store settings; the first
     * failure aborts the whole batch.
     */
    private List<Assertion> decryptAssertions(List<EncryptedAssertion> encryptedAssertions) throws Exception {
        List<Assertion> decryptedAssertions = new ArrayList<Assertion>();
        Iterator<EncryptedAssertion> it = encryptedAssertions.iterator();
        while (it.hasNext()) {
            EncryptedAssertion encryptedAssertion = it.next();
            decryptedAssertions.add(SAMLUtil.decryptAssertion(encryptedAssertion, API_PKCS12_PATH, API_PKCS12_PASSWORD, API_PKCS12_CERT_ALIAS, API_PRIVATE_KEY_PASSWORD));
        }
        return decryptedAssertions;
    }

    /**
     * Builds and caches tokens from the merged assertions. One assertion can yield up to three
     * tokens, added in the order authentication, attribute, authorization. An assertion with all
     * three statement kinds gives three tokens, and one with none gives nothing. A token whose
     * constructor throws is skipped after its stack trace is printed.
     */
    public List<Token> getTokens() {
        if (tokens == null) {
            tokens = new ArrayList<Token>();
            Iterator<Assertion> it = getAssertions().iterator();
            while (it.hasNext()) {
                Assertion assertion = it.next();
                if (!assertion.getAuthnStatements().isEmpty()) {
                    try {
                        AuthenticationToken authToken = new AuthenticationToken(assertion);
                        tokens.add(authToken);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (!assertion.getAttributeStatements().isEmpty()) {
                    try {
                        AttributeToken attributeToken = new AttributeToken(assertion);
                        tokens.add(attributeToken);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (!assertion.getAuthzDecisionStatements().isEmpty()) {
                    try {
                        AuthorizationToken authorizationToken = new AuthorizationToken(assertion);
                        tokens.add(authorizationToken);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
        return tokens;
    }

    /**
     * Not cached: each call returns a new list that joins the attributes of every AttributeToken,
     * in token order.
     */
    public List<Attribute> getAttributes() {
        List<Attribute> attributes = new ArrayList<Attribute>();
        Iterator<Token> it = getTokens().iterator();
        while (it.hasNext()) {
            Token token = it.next();
            if (token instanceof AttributeToken) {
                AttributeToken attributeToken = (AttributeToken) token;
                attributes.addAll(attributeToken.getAttributes());
            }
        }
        return attributes;
    }

    /**
     * Must be called before the assertions are first built; a later call has no effect on
     * decryption.
     */
    public void setCredentialsInfo(String API_PKCS12_PATH, String API_PKCS12_PASSWORD, String API_PKCS12_CERT_ALIAS, String API_PRIVATE_KEY_PASSWORD) {
        this.API_PKCS12_PATH = API_PKCS12_PATH;
        this.API_PKCS12_PASSWORD = API_PKCS12_PASSWORD;
        this.API_PKCS12_CERT_ALIAS = API_PKCS12_CERT_ALIAS;
        this.API_PRIVATE_KEY_PASSWORD = API_PRIVATE_KEY_PASSWORD;
    }

    public String getStatusCode() {
        return samlResponse.getStatus().getStatusCode().getValue();
    }

    /**
     * Null when the response carries no StatusMessage.
     */
    public String getStatusMessage() {
        if (samlResponse.getStatus().getStatusMessage() == null) {
            return null;
        }
        return samlResponse.getStatus().getStatusMessage().getMessage();
    }
    
    public String getIssuer() {
        return samlResponse.getIssuer().getValue();
    }
    
    /**
     * Looks only at the first merged assertion; returns null when there are no assertions or its
     * subject has no NameID.
     */
    public String getDomain() {
        if (!getAssertions().isEmpty() && getAssertions().get(0).getSubject().getNameID() != null) {
            return getAssertions().get(0).getSubject().getNameID().getNameQualifier();
        } 
        return null;
    }
    
}
