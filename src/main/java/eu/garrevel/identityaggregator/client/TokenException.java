/*
 * Exception for failed token handling that carries a Type category alongside an optional message.
 * The package-private constructors take a SAML 2.0 status code URI, and setSAMLStatus translates
 * it into a Type. The public constructors take a Type directly or default to Unspecified. When no
 * message was given, getMessage falls back to the description of the Type.
 */
package eu.garrevel.identityaggregator.client;

public class TokenException extends Exception {

    /**
     * Eighteen types are reached from SAML status codes in setSAMLStatus. InvalidSignature,
     * InvalidConditions and MalformedResponse are set only through the Type constructors or
     * setType, and Unspecified is the fallback.
     */
    public enum Type {

        InvalidSignature("Invalid signature"),
        InvalidConditions("Invalid conditions"),
        RequesterError("Requester error"),
        ResponderError("Responder error"),
        AuthorizationDenied("Authorization denied"),
        MalformedResponse("Malformed response"),
        AuthenticationFailed("Authentication failed"),
        InvalidAttributeName("Invalid attribute name"),
        InvalidNameIdPolicy("Invalid nameId policy"),
        NoAuthenticationContext("No authentication context"),
        NoAvailableIDP("No available IDP"),
        NoPassive("No passive"),
        NoSupportedIDP("No supported IDP"),
        PartialLogout("Partial logout"),
        ProxyCountExceeded("Proxy count exceeded"),
        RequestUnsupported("Request unsupported"),
        VersionMismatch("Version mismatch"),
        ResourceNotRecognized("Resource not recognized"),
        UnknownAttributeProfile("Unknown attribute profile"),
        UnknownPrincipal("Unknown principal"),
        UnsupportedBinding("Unsupported binding"),
        Unspecified("Unspecified error");
        /**
         * Text that getMessage returns when the exception was built without a message.
         */
        private String description;

        Type(String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }
    }
    private Type type;

    /**
     * super() leaves the message null, so getMessage reports the mapped type's description; a null
     * SAMLStatus throws NullPointerException inside setSAMLStatus.
     */
    TokenException(String SAMLStatus) {
        super();
        setSAMLStatus(SAMLStatus);
    }

    TokenException(String SAMLStatus, String msg) {
        super(msg);
        setSAMLStatus(SAMLStatus);
    }

    /**
     * With no message and type Unspecified, getMessage returns Unspecified error.
     */
    public TokenException() {
        super();
        this.type = Type.Unspecified;
    }

    public TokenException(Type type) {
        super();
        setType(type);
    }

    public TokenException(Type type, String msg) {
        super(msg);
        setType(type);
    }

    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Example: new TokenException(Type.NoPassive).getMessage() returns No passive, while new
     * TokenException(Type.NoPassive, "timeout") returns timeout.
     */
    @Override
    public String getMessage() {
        String msg = super.getMessage();

        if (msg == null) {
            return this.type.getDescription();
        }

        return msg;
    }

    /**
     * Compares the full status URI exactly and case-sensitively, so a prefix or a lowercase
     * variant falls through to Unspecified.
     */
    void setSAMLStatus(String SAMLStatus) {
        if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:RequestDenied")) {
            setType(Type.AuthorizationDenied);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:Requester")) {
            setType(Type.RequesterError);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:Responder")) {
            setType(Type.ResponderError);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed")) {
            setType(Type.AuthenticationFailed);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue")) {
            setType(Type.InvalidAttributeName);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy")) {
            setType(Type.InvalidNameIdPolicy);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext")) {
            setType(Type.NoAuthenticationContext);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP")) {
            setType(Type.NoAvailableIDP);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:NoPassive")) {
            setType(Type.NoPassive);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP")) {
            setType(Type.NoSupportedIDP);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:PartialLogout")) {
            setType(Type.PartialLogout);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded")) {
            setType(Type.ProxyCountExceeded);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported")) {
            setType(Type.RequestUnsupported);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated")) {
            // RequestVersionDeprecated, RequestVersionTooHigh, RequestVersionTooLow and
            // VersionMismatch all collapse into VersionMismatch, so callers cannot tell them apart
            // by type.
            setType(Type.VersionMismatch);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh")) {
            setType(Type.VersionMismatch);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow")) {
            setType(Type.VersionMismatch);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized")) {
            setType(Type.ResourceNotRecognized);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile")) {
            setType(Type.UnknownAttributeProfile);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal")) {
            setType(Type.UnknownPrincipal);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding")) {
            setType(Type.UnsupportedBinding);

        } else if (SAMLStatus.equals("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch")) {
            setType(Type.VersionMismatch);

        } else {
            // Any other status lands here, including the SAML success status; assigning the field
            // directly has the same effect as setType.
            this.type = Type.Unspecified;
        }
    }
}
