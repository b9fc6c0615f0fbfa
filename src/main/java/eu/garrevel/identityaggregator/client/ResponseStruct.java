package eu.garrevel.identityaggregator.client;

import eu.garrevel.identityaggregator.commons.Token;

import java.util.List;

/**
 * A processed SAML response: the request it answers and the tokens it carries.
 */
public class ResponseStruct {

    private String inResponseTo;
    private List<Token> tokens;

    public String getInResponseTo() {
        return inResponseTo;
    }

    public void setInResponseTo(String inResponseTo) {
        this.inResponseTo = inResponseTo;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }
}
