/*
 * Holds a SAML authorization assertion and reads its decision details: the action and resource,
 * the expiry time and the audience. The action and resource come from the first authorization
 * decision statement only. The expiry time and audience come from the Conditions element. The
 * assertion is set through the inherited setAssertion, from a cloned Assertion object or a parsed
 * string.
 */
package eu.garrevel.identityaggregator.commons;

import eu.garrevel.commons.SAMLUtil;

import java.util.Date;
import java.util.List;

import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;

public class AuthorizationToken extends Token {

    public AuthorizationToken(Assertion assertion) throws XMLParserException, UnmarshallingException {
        setAssertion(SAMLUtil.cloneAssertion(assertion));
    }
    
    public AuthorizationToken(String assertion) throws XMLParserException, UnmarshallingException {
        setAssertion((Assertion) SAMLUtil.stringToSAML(assertion));
    }

    /**
     * Reads the first action of the first decision statement. If either list is empty, or anything
     * else throws, the stack trace is printed and null is returned.
     */
    public String getAction() {
        String action = null;

        try {
            AuthzDecisionStatement authzDecisionStatement = assertion.getAuthzDecisionStatements().get(0);
            Action act = authzDecisionStatement.getActions().get(0);

            action = act.getAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return action;
    }

    /**
     * Reads the first decision statement's resource, handling failures like getAction: the trace
     * is printed and null is returned.
     */
    public String getResource() {
        String resource = null;

        try {
            AuthzDecisionStatement authzDecisionStatement = assertion.getAuthzDecisionStatements().get(0);
            resource = authzDecisionStatement.getResource();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return resource;
    }

    /**
     * Catches nothing, so a missing Conditions element or NotOnOrAfter value throws
     * NullPointerException. The Joda DateTime is converted to java.util.Date.
     */
    public Date getNotOnOrAfter() {
        return assertion.getConditions().getNotOnOrAfter().toDate();
    }

    /**
     * Returns the URI of the first audience in the first restriction, or null when either list is
     * empty. A missing Conditions element still throws NullPointerException.
     */
    public String getAudienceURI() {
        List<AudienceRestriction> audienceRestrictions = assertion.getConditions().getAudienceRestrictions();
        if (audienceRestrictions.isEmpty()) {
            return null;
        }
        List<Audience> audiences = audienceRestrictions.get(0).getAudiences();
        if (audiences.isEmpty()) {
            return null;
        }
        return audiences.get(0).getAudienceURI();
    }
}
