/*
 * Handles an incoming attribute request. Discovery maps destinations to the attributes asked of
 * them, and an authorization provider returns one decision per attribute. The outcome chooses one
 * of three paths: a SAML RequestDenied error, a forward to a user-consent page, or translating the
 * attributes and sending a request to one provider. Authentication tokens and leftover provider
 * maps are passed between steps through RequestLinker. The consent path keeps the request state in
 * the HTTP session so a later call can resume with requestAttributes, and the certificate helpers
 * build the details shown on the consent page.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.client.RequestResult;
import eu.garrevel.identityaggregator.client.TokenException;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.ctx.DecisionType;

import sun.security.x509.X500Name;

public class AttributeRequestProcessor
{

    protected IAClient iaClient;
    protected Audit audit;
    protected AuthzProvider authzProvider;
    protected ID_Discovery idDiscovery;
    protected AttributeTranslator attributeTranslator;
    protected ID_Translator idTranslator;
    /**
     * config is read for ORGANIZATION, CONTACT_INFO and USER_CONSENT_DISPATCHER when the consent
     * page is built.
     */
    protected IdentityAggregator_Config config;

    /**
     * Constructor.
     * @param iaClient
     * @param authzProvider
     * @param idDiscovery
     * @param attributeTranslator
     * @param idTranslator
     * @param config
     */
    public AttributeRequestProcessor(
            IAClient iaClient, AuthzProvider authzProvider,
            ID_Discovery idDiscovery, AttributeTranslator attributeTranslator,
            ID_Translator idTranslator, IdentityAggregator_Config config){

        this.iaClient = iaClient;
        // The audit logger is created here rather than passed in, and is named after this class.
        this.audit = new Audit(AttributeRequestProcessor.class.getName());
        this.authzProvider = authzProvider;
        this.idDiscovery = idDiscovery;
        this.attributeTranslator = attributeTranslator;
        this.idTranslator = idTranslator;
        this.config = config;
    }


    /**
     * Process AttributeRequest message.
     * Discover IdentityProviders and Attribute source domains
     * Request to PDP
     *
     * @param requestMessage
     * @param request
     * @param response
     */
    protected void processAttributeRequest(RequestMessage requestMessage, HttpServletRequest request, HttpServletResponse response)
            throws IOException, TokenException, CertificateException, ServletException {
        // Each discovered destination maps to the attributes requested from it; an empty map sends
        // the user to the WAYF page at the end of this method instead.
        Map<Destination, List<Attribute>> providersMap = idDiscovery.discoverAttrProviderURL(request, requestMessage);
        // Registered Attribute Providers and Discovery process
        if (!providersMap.isEmpty()) {   // if at least one Idp and one attribute domain is discovered
            // if other providers are discovered after authentication
            // store new discovered attributes in requestMessage
            List<Token> tokens = RequestLinker.getAuthenticationTokens( requestMessage.getId() );
            // These are tokens stored under this request id by an earlier authentication step;
            // null means none were stored, and the request then keeps only its own tokens.
            if (tokens != null){
                // Tokens found
                // erase temporary token TTL
                RequestLinker.removeAuthenticationTokens(requestMessage.getId());
                // add token as validated credentials
                requestMessage.getTokens().addAll(tokens);
                // if subjectId was null, assign token's SubjectId
                if (requestMessage.getSubjectId() == null || requestMessage.getSubjectId().isEmpty()){
                    // Only the first token's subject id is used, because the break ends the loop
                    // after one pass; with tokens [t1, t2] the subject becomes t1's.
                    for( Token t : tokens){
                        String subjId = t.getSubjectId();
                        requestMessage.changeSubjectId(subjId);
                        break;
                    }
                }
            }
            // for each provider send a request to PDP
            Map<String, Decision> authzDecisions = this.authzProvider.isAttributeQueryAllowed(
                    request,
                    requestMessage.getIssuer(),
                    getOriginIssuer(requestMessage),
                    requestMessage.getSubjectId(),
                    providersMap);
            // Decisions are keyed by attribute id. An id goes into the unauthorized list if its
            // decision is anything but Permit, and separately into either the consent list or the
            // approved list by its obligations. A denied id can therefore also sit in one of the
            // other two lists, but those lists are only used when nothing was denied.
            List<String> unauthorizedAttributes = new ArrayList<String>();
            List<String> needConsentAttributes = new ArrayList<String>();
            List<String> approvedAttributes = new ArrayList<String>();
            boolean notification = false;
            for (Map.Entry<String, Decision> authzDecision : authzDecisions.entrySet()){
                Decision decision = authzDecision.getValue();
                if (!decision.getDecision().equals(DecisionType.DECISION.Permit)){
                    unauthorizedAttributes.add(authzDecision.getKey());
                }
                if ( decision.getObligations().contains(Decision.Obligation.ASK_FOR_USER_CONSENT) ){
                    //Consent Needed
                    needConsentAttributes.add(authzDecision.getKey());
                }
                else {
                	approvedAttributes.add(authzDecision.getKey());
                }
                // The flag is an OR across all decisions, so a single NOTIFY_USER obligation on
                // any attribute is enough to set it.
                notification |= decision.getObligations().contains(Decision.Obligation.NOTIFY_USER);
            }
            // PEP
            if (! unauthorizedAttributes.isEmpty()){
                //at least one attribute is unauthorized
                audit.audit(Audit.Level.TRACE, request, Audit.AppLogEventId.UNAUTHORIZED_REQUEST, "Unauthorized request");
                // This builds "a, b, " and the substring then cuts the trailing ", ". The list is
                // non-empty here, so the string always has at least two characters to cut.
                String unauthorizedAttributesMsg = "";
                for (String unauthorizedAttribute : unauthorizedAttributes){
                    unauthorizedAttributesMsg += (unauthorizedAttribute + ", ");
                }
                Response samlResponse = sendErrorBack(requestMessage, request, response,
                        "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                        "Attribute release not allowed by policies: " + unauthorizedAttributesMsg.substring(0,unauthorizedAttributesMsg.length() - 2) );
                // sendErrorBack returns null when the response could not be built or sent, and in
                // that case the sent-response audit is skipped.
                if (samlResponse != null)
                    this.audit.audit_ATTR_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(),
                        requestMessage.getIssuer(), samlResponse.getInResponseTo());
            }
            else {
                // The session is created if it is absent. The notification flag is stored before
                // branching so that both the consent path and the direct path leave it for later
                // steps.
                HttpSession session=request.getSession(true);
                session.setAttribute("NotificationNeeded", notification);
                if (! needConsentAttributes.isEmpty()){
                	// Save information needed to continue the request (attributes translation and request forward) in session
                    session.setAttribute("RequestMessage", requestMessage);
                    session.setAttribute("RequestURL", request.getRequestURL().toString());
                    // The untranslated providersMap is stored; translation only happens when
                    // requestAttributes runs after consent is given.
                    session.setAttribute("ProvidersMap", providersMap);
                    askForUserConsent(request, response, providersMap, needConsentAttributes, approvedAttributes, this.getOriginIssuer(requestMessage), requestMessage.getAttrEncrX509Cert());
                }
                else {
                	// No attribute needs consent, so the attributes are translated and requested
                	// within this same call, using the audit transaction of the current request.
                	requestAttributes(requestMessage, response, providersMap, request.getRequestURL().toString(), this.audit.getRequestTransaction(request));
                }
            }
        } else {
             idDiscovery.showWAYF(request, response, requestMessage);
        }
    }

    /**
     * Translates every destination's attributes and subject id, then sends an attribute request to
     * only one destination: the first key the translated HashMap yields, whose order is not
     * defined. On REDIRECTED the remaining destinations are kept for later through RequestLinker.
     * On ERROR a Responder SAML status goes back to the issuer. Any other status leads to no
     * further action here.
     */
    protected void requestAttributes(RequestMessage requestMessage, HttpServletResponse response, Map<Destination, List<Attribute>> providersMap, String requestURL, Transaction auditTransaction) throws CertificateException{
    	// Attribute translation
        Map<Destination, SubjectAttributesList> providersAttributesMap = translateProvidersMap(requestMessage, providersMap, auditTransaction);
        // send requests to discovered providers
        Destination destination = providersAttributesMap.keySet().iterator().next();
        List<Attribute> attributes = providersAttributesMap.get(destination).getAttributes();
        String subjectId = providersAttributesMap.get(destination).getSubjectId();
        // The client is pointed at the chosen provider before the request is built, so the request
        // goes to this destination's provider id.
        iaClient.setIaId(destination.getProviderId());
        String originIssuer = requestMessage.getOriginIssuer();
        X509Certificate attrEncrX509Cert = requestMessage.getAttrEncrX509Cert();
        RequestResult requestResult = iaClient.requestAttributeAssertion(requestURL, response, attributes, subjectId,
        										destination.getDomain(), originIssuer, attrEncrX509Cert, requestMessage.getTokens(), auditTransaction);
        // Check request outcome
        if ( requestResult.getStatus() == RequestResult.Status.REDIRECTED){
            // The outgoing request id is linked to the original message so the answer can be
            // matched to it. The chosen destination is removed before the rest of the map is
            // linked, so it is not requested a second time.
            RequestLinker.linkRequest(requestResult.getId(), requestMessage );
            providersAttributesMap.remove(destination);
            RequestLinker.linkProvidersMap(requestMessage, providersAttributesMap);
            this.audit.audit_ATTR_REQ_SENT(Audit.Level.INFO, auditTransaction, requestResult.getId(),destination.getProviderId()
            );
        } else if (requestResult.getStatus() == RequestResult.Status.ERROR) {
            // Send error response
            Response samlResponse = this.sendErrorBack(requestMessage, response, "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "Internal server error sending attribute request.", auditTransaction);
            if (samlResponse != null)
                this.audit.audit_ATTR_RESP_SENT(Audit.Level.ERROR, auditTransaction, samlResponse.getID(),
                        requestMessage.getIssuer(), samlResponse.getInResponseTo());
        }
    }

    /**
     * Turns the id lists back into Attribute objects by scanning every provider's attributes. An
     * id present in both lists counts as needing consent because that test runs first, and ids in
     * neither list are left out. An attribute listed by several providers is added once, since
     * contains compares with equals. The request attributes set at the end feed the page reached
     * through USER_CONSENT_DISPATCHER.
     */
    private void askForUserConsent(HttpServletRequest request, HttpServletResponse response,
                                   Map<Destination, List<Attribute>> providersMap,
                                   List<String> needConsentAttributes, List<String> approvedAttributes,
                                   String attributeRequestor, X509Certificate attributeRequestorCert) throws ServletException, IOException {

        List<Attribute> needConsentAttrs = new ArrayList<Attribute>();
        List<Attribute> approvedAttrs = new ArrayList<Attribute>();
        for (Map.Entry<Destination, List<Attribute>> entry : providersMap.entrySet()) {
            for (Attribute attribute: entry.getValue()) {
                if (needConsentAttributes.contains(attribute.getId()) && (!needConsentAttrs.contains(attribute))) {
                    needConsentAttrs.add(attribute);
                } else if (approvedAttributes.contains(attribute.getId()) && (!approvedAttrs.contains(attribute))) {
                    approvedAttrs.add(attribute);
                }
            }
        }

        // RequestorCertInfo
        RequestorCertInfo requestorCertInfo = null;
        // Certificate details are optional. Any failure while reading them, including an
        // unavailable digest algorithm, sets the whole block to null instead of stopping the
        // consent page.
        if (attributeRequestorCert != null) {
            requestorCertInfo = new RequestorCertInfo();
            try {
                requestorCertInfo.setVersion(attributeRequestorCert.getVersion());
                requestorCertInfo.setSerialNumber(toHexString(attributeRequestorCert.getSerialNumber().toByteArray()));
                requestorCertInfo.setIssuer(attributeRequestorCert.getIssuerDN().getName());
                requestorCertInfo.setSubject(attributeRequestorCert.getSubjectDN().getName());
                requestorCertInfo.setValidNotBefore(attributeRequestorCert.getNotBefore());
                requestorCertInfo.setValidNotAfter(attributeRequestorCert.getNotAfter());
                // digest of entire encoded form
                MessageDigest messagedigest = MessageDigest.getInstance("SHA");
                messagedigest.update(attributeRequestorCert.getEncoded());
                byte[] fingerprint = messagedigest.digest();
                requestorCertInfo.setFingerprint(toHexString(fingerprint));
                requestorCertInfo.setPublicKeyType(getPublicKeyType(attributeRequestorCert.getPublicKey()));
                requestorCertInfo.setPublicKey(toHexString(attributeRequestorCert.getPublicKey().getEncoded()));
                requestorCertInfo.setEncodedCertificate(new String(Base64.encodeBase64(attributeRequestorCert.getEncoded())));
                // Validity is checked against the current time by checkCertificate.
                requestorCertInfo.setValid(checkCertificate(attributeRequestorCert));
            } catch (Exception e) {
                requestorCertInfo = null;
            }
        }

        // Forward to consent page
        request.setAttribute("Organization", this.config.ORGANIZATION);
        request.setAttribute("ContactInfo", this.config.CONTACT_INFO);
        request.setAttribute("Requestor", attributeRequestor);
        request.setAttribute("RequestorCertInfo", requestorCertInfo);
        request.setAttribute("NeedConsentAttributes", needConsentAttrs);
        request.setAttribute("ApprovedAttributes", approvedAttrs);
        request.getRequestDispatcher(this.config.USER_CONSENT_DISPATCHER).forward(request, response);
    }
    
    /**
     * Builds a new map with one entry per destination, holding the translated attributes and the
     * translated subject id. The translation target is the destination's domain when it has one
     * and its provider id otherwise; the source is always the request's issuer.
     */
    private Map<Destination, SubjectAttributesList> translateProvidersMap(RequestMessage requestMessage,
                                                                             Map<Destination, List<Attribute>> providersMap, Transaction transaction) 
    {
        Map<Destination, SubjectAttributesList> providersAttributeMap = new HashMap<Destination, SubjectAttributesList>();
        Iterator<Destination> it = providersMap.keySet().iterator();
        while (it.hasNext()){
            Destination destination = it.next();
            List<Attribute> attributes = providersMap.get(destination);
            String subjectId;
            if (destination.getDomain() != null){
                // translate attributes from the client origin domain to the destination domain
                attributes = translateRequestAttributes(requestMessage.getIssuer(), 
                        destination.getDomain(), attributes, requestMessage.getSubjectId(), transaction);
                // translate subjectId from the client origin domain to the destination domain
                subjectId = translateRequestSubjectId(requestMessage.getIssuer(),
                        destination.getDomain(), requestMessage.getSubjectId(), transaction);
                
            }
            else {
                // translate attributes from the client origin domain to the destination identityprovider
                attributes = translateRequestAttributes(requestMessage.getIssuer(),
                        destination.getProviderId(), attributes, requestMessage.getSubjectId(), transaction);
                // translate subjectId from the client origin domain to the destination identityprovider
                subjectId = translateRequestSubjectId(requestMessage.getIssuer(),
                        destination.getProviderId(), requestMessage.getSubjectId(), transaction);
            }
            SubjectAttributesList subjectAttributeList = new SubjectAttributesList();
            subjectAttributeList.setAttributes(attributes);
            subjectAttributeList.setSubjectId(subjectId);
            providersAttributeMap.put(destination, subjectAttributeList);
        }
        return providersAttributeMap;
    }

    /**
     * This is a thin delegate left protected, so a subclass can override it to change how request
     * attributes are translated.
     */
    protected List<Attribute> translateRequestAttributes(String issuer, String destination, List<Attribute> attributes, String subjectId, Transaction transaction){
        return this.attributeTranslator.translateRequestAttributes(issuer, destination, attributes, subjectId, transaction);
    }

    private String translateRequestSubjectId(String issuer, String destination, String subjectId, Transaction transaction){
        return this.idTranslator.translateRequestSubjectId(issuer, destination, subjectId, transaction);
    }

    /**
     * Sends a SAML error status back to the requester's consumer service URL. Any exception is
     * audited against the servlet request and turned into a null return, so callers must check for
     * null.
     */
    protected Response sendErrorBack(RequestMessage requestMessage, HttpServletRequest request,
            HttpServletResponse response, String statusCode, String statusMessage){
        try {
            return this.iaClient.sendResponse(requestMessage.getId(), null,
                        request, response, statusCode, statusMessage, requestMessage.getIssuer(), requestMessage.getConsumerServiceURL());
        } catch (Exception ex) {
            this.audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Works like the other overload but without a servlet request. It is used where only the
     * response and an audit transaction are at hand, and errors are audited under that
     * transaction.
     */
    protected Response sendErrorBack(RequestMessage requestMessage, HttpServletResponse response, String statusCode, String statusMessage, Transaction transaction){
        try {
            return this.iaClient.sendResponse(requestMessage.getId(), null, response,
                    statusCode, statusMessage, requestMessage.getIssuer(), requestMessage.getConsumerServiceURL());
        } catch (Exception ex) {
            this.audit.audit(Audit.Level.ERROR, transaction, Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            ex.printStackTrace();
            return null;
        }
    }

    protected String getOriginIssuer(RequestMessage requestMessage){
        // Origin issuer is the CN of the attribute encryption certificate, if one is present
        try {
            String originIssuer = null; 
            X509Certificate cert = requestMessage.getAttrEncrX509Cert();
            if (cert != null){
                // The subject DN is parsed with X500Name and its CN is taken; for example, a
                // subject of "CN=sp, O=org" gives "sp". Any failure while parsing returns null.
                X500Name dn = new X500Name(cert.getSubjectX500Principal().getName());
                originIssuer = dn.getCommonName();
            }
            else {
                originIssuer = requestMessage.getOriginIssuer();
            }
            return originIssuer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Uses a single space as the separator; for example, bytes {0x0A, (byte)0xFF} give "0A FF".
     */
    public String toHexString(byte[] bytes)
    {
        return toHexString(bytes, " ");
    }

    public String toHexString(byte[] bytes, String separator)
    {
        String string = "";
        for(byte b : bytes)
        {
            // %02X prints a byte as two uppercase hex digits and treats negative bytes as
            // unsigned, so (byte)0xFF gives "FF" rather than "-1".
            string += String.format("%02X", b) + separator;
        }
        // Removes the separator appended after the last byte.
        return string.substring(0, string.length() - separator.length());
    }
    
    /**
     * Describes a key by its algorithm and size. RSA uses the modulus length, while DSA and DH use
     * the length of the prime p; for example, a 2048-bit RSA key gives "RSA Public Key (2048
     * bits)". Any other key type gives "Unknown".
     */
    public String getPublicKeyType(final PublicKey key)
    {
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = ((RSAPublicKey)key);
            return key.getAlgorithm() + " Public Key (" + rsaPublicKey.getModulus().bitLength() + " bits)";
        }
        if (key instanceof DSAPublicKey) {
            DSAPublicKey dsaPublicKey = ((DSAPublicKey)key);
            return key.getAlgorithm() + " Public Key (" + dsaPublicKey.getParams().getP().bitLength() + " bits)";
        }
        if (key instanceof DHPublicKey) {
            DHPublicKey dhPublicKey = ((DHPublicKey)key);
            return key.getAlgorithm() + " Public Key (" + dhPublicKey.getParams().getP().bitLength() + " bits)";
        }
        return "Unknown";
    }

    /**
     * Returns false when the certificate is expired or not yet valid at the current time; only the
     * validity dates are checked here.
     */
    public boolean checkCertificate(X509Certificate cert){
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException ex) {
            return false;
        } catch (CertificateNotYetValidException ex) {
            return false;
        }
    }
}
