package eu.garrevel.identityaggregator.client;

import org.opensaml.saml2.core.RequestAbstractType;

/**
 * Outcome of sending a SAML request: the browser was redirected with it, or it could not be sent.
 */
public class RequestResult {

    public enum Status {
        REDIRECTED, ERROR
    }

    private Status status;
    private String id;
    private RequestAbstractType samlRequest;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RequestAbstractType getSAMLRequest() {
        return samlRequest;
    }

    public void setSAMLRequest(RequestAbstractType samlRequest) {
        this.samlRequest = samlRequest;
    }
}
