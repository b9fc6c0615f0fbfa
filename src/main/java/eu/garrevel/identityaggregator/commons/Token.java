package eu.garrevel.identityaggregator.commons;

import org.opensaml.saml2.core.Assertion;

/**
 * Base of the tokens exchanged with the Identity Aggregator: a SAML assertion.
 */
public abstract class Token {

    protected Assertion assertion;

    public Assertion getAssertion() {
        return assertion;
    }

    public void setAssertion(Assertion assertion) {
        this.assertion = assertion;
    }

    public String getSubjectId() {
        return assertion.getSubject().getNameID().getValue();
    }
}
