/*
 * Holds a SAML authentication assertion and copies its Conditions element into this package's
 * Conditions object. The copy covers the validity times, a one-time-use flag and one flat list of
 * audience URIs. The assertion is set through the inherited setAssertion, either from a cloned
 * Assertion object or from a parsed string.
 */
package eu.garrevel.identityaggregator.commons;

import eu.garrevel.commons.SAMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;

public class AuthenticationToken extends Token {

    public AuthenticationToken(Assertion assertion) throws XMLParserException, UnmarshallingException {
        setAssertion(SAMLUtil.cloneAssertion(assertion));
    }

    public AuthenticationToken(String assertion) throws XMLParserException, UnmarshallingException {
        setAssertion((Assertion) SAMLUtil.stringToSAML(assertion));
    }

    /**
     * With no Conditions element, an empty Conditions comes back with every field null. Fields
     * that are absent in the assertion stay null. targetDomain is never set here.
     */
    public Conditions getConditions() {

        Conditions conditions = new Conditions();

        org.opensaml.saml2.core.Conditions samlConditions = assertion.getConditions();
        if (samlConditions != null) {

            conditions.setNotBefore(samlConditions.getNotBefore());
            conditions.setNotOnOrAfter(samlConditions.getNotOnOrAfter());

            // Presence of the OneTimeUse element sets true. Absence leaves the field null rather
            // than false.
            if (samlConditions.getOneTimeUse() != null) {
                conditions.setOneTimeUse(true);
            }

            // The audiences of all restrictions are merged into one list in document order, with
            // duplicates kept. For example, restrictions [a, b] and [b] give [a, b, b].
            if (samlConditions.getAudienceRestrictions() != null) {
                List<String> audienceRestrictionList = new ArrayList<String>();
                Iterator<AudienceRestriction> it = samlConditions.getAudienceRestrictions().iterator();
                while (it.hasNext()) {
                    AudienceRestriction samlAudienceRestriction = it.next();

                    if (samlAudienceRestriction.getAudiences() != null) {
                        Iterator<Audience> it2 = samlAudienceRestriction.getAudiences().iterator();
                        while (it2.hasNext()) {
                            Audience audience = it2.next();
                            audienceRestrictionList.add(audience.getAudienceURI());
                        }
                    }
                }
                conditions.setAudiencieRestriction(audienceRestrictionList);
            }
        }

        return conditions;
    }
}
