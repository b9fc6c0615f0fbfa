/*
 * Receives SAML messages over GET or POST, sorts each one into an authentication, attribute or
 * authorization request, and then either passes it on or answers the requester with a SAML error
 * status. Passing it on means sending it to a discovered provider, or handing an attribute request
 * to the attribute processor. init builds three shared objects from configuration paths stored in
 * the web application: the request processor, the client and the attribute processor. Later
 * requests read those fields, so init has to have built them first. processRequest opens an audit
 * context for each request, dispatches on message type and status, and clears the context in a
 * finally block. When something fails, sendErrorBack sends an error reply, and a sent-response
 * audit entry is written only when it returns a response.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.client.RequestResult;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Conditions;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.core.Response;
import org.opensaml.xacml.ctx.DecisionType;

/**
 * Keeps no per-request state of its own. Its only fields are the three below, which are set once
 * in init and then read by every request handled afterwards.
 */
public class IAServletBasic extends HttpServlet {

    /**
     * Built from the server configuration file. The other members use it for the audit logger,
     * discovery, the authorization provider, the translators and the configuration.
     */
    protected IARequestProcessor iaServer;
    /**
     * Sends the outgoing provider requests and all error responses. Its provider ID is set with
     * setIaId just before each outgoing request.
     */
    protected IAClient iaClient;
    /**
     * Built in init from the client and several getters of iaServer, so it can only be created
     * after both of them exist.
     */
    protected AttributeRequestProcessor attributeRequestProcessor;

    /**
     * Runs once when the container loads the servlet. The server processor is created first
     * because the attribute processor is built from its getters.
     */
    @Override
    public void init() throws ServletException {
        // Prepare a transaction
        Transaction initializationTransaction = new Transaction();      
        try {                       
            // Reads the path of the server configuration from a web application resource and
            // builds the processor from it.
            iaServer = new IARequestProcessor(getConfigFilePath(), initializationTransaction);
            iaClient = new IAClient(getClientConfigFilePath());   
			attributeRequestProcessor = new AttributeRequestProcessor(iaClient,
                                    iaServer.getAuthzProvider(),
                                    iaServer.getDiscovery(),
                                    iaServer.getAttributeTranslator(),
                                    iaServer.getID_Translator(),
                                    iaServer.getConfig());
        } catch (Exception ex) {            
            // A failure here is printed, audited once the request processor exists, and rethrown,
            // so the container does not put the servlet in service with null fields.
            ex.printStackTrace();
            if (iaServer != null)
                iaServer.getAudit().audit(Audit.Level.ERROR, initializationTransaction,
                        Audit.AppLogEventId.IA_INITIALIZATION_ERROR, ex);
            throw new ServletException(ex);
        }
    }

    /**
     * The text is trimmed so that a trailing newline in the file does not become part of the path.
     */
    protected String getConfigFilePath() {
        return readFile("/WEB-INF/configFilePath.txt").trim();
    }

    protected String getClientConfigFilePath() {
        return readFile("/WEB-INF/clientConfigFilePath.txt").trim();
    }

    /**
     * Loads a whole web application resource as text. It relies on the resource content being a
     * ByteArrayInputStream and returns null when reading throws an IOException.
     */
    private String readFile(String file) {
        ByteArrayInputStream b = null;
        try {
            URL url = getServletContext().getResource(file);
            b = (ByteArrayInputStream) url.getContent();
            // For a ByteArrayInputStream, available() is the full remaining length, so one read
            // fills the buffer with the entire file. For example, a 40-byte file gives a 40-byte
            // buffer.
            int length = b.available();
            byte[] buff = new byte[length];
            b.read(buff);
            // Decodes the bytes with the platform default character set.
            return new String(buff);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // The stream is closed whether the read succeeded or not, if it was opened.
            try {
                if (b != null)
                    b.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shared entry point for GET and POST. It parses the incoming message and routes it by type,
     * and the three process methods below do the per-type work.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Ties the audit entries to this HTTP request. The matching clearRequest in the finally
        // block releases it even when processing throws.
        Audit.initRequest(request);

        try {
            // A null result means the request could not be read as a known message. The requester
            // then gets an error page instead of a SAML response.
            RequestMessage requestMessage = iaServer.processRequest(request);


            if (requestMessage == null) {
                iaServer.showErrorWeb(request, response);
                iaServer.getAudit().
                        audit_UNKNOWN_MESSAGE_RECEIVED(Audit.Level.ERROR, request);
            } else {
                Response error;
                switch (requestMessage.getType()) {
                    case AUTHENTICATION:
                        // Only the exact SAML Success status lets the request go forward. Any
                        // other code, for example RequestDenied, is returned to the requester with
                        // the same code and message.
                        if (requestMessage.getStatusCode().equals(
                                "urn:oasis:names:tc:SAML:2.0:status:Success")) {
                            processAuthenticationRequest(requestMessage, request, response);
                        } else {
                            error = sendErrorBack(request, requestMessage, response,
                                    requestMessage.getStatusCode(),
                                    requestMessage.getStatusMessage());
                            // sendErrorBack returns null when building or sending failed, and it
                            // has already audited that failure itself. So this sent-response entry
                            // is written only for a response that was actually produced.
                            if (error != null) {
                                iaServer.getAudit().
                                        audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request,
                                        error.getID(),
                                        requestMessage.getIssuer(),
                                        error.getInResponseTo());
                            }
                        }
                        break;
                    // Uses the same success check as authentication, but failures are audited as
                    // attribute responses.
                    case ATTRIBUTE:
                        if (requestMessage.getStatusCode().equals(
                                "urn:oasis:names:tc:SAML:2.0:status:Success")) {
                            processAttributeRequest(requestMessage, request, response);
                        } else {
                            error = sendErrorBack(request, requestMessage, response,
                                    requestMessage.getStatusCode(),
                                    requestMessage.getStatusMessage());
                            if (error != null) {
                                iaServer.getAudit().
                                        audit_ATTR_RESP_SENT(Audit.Level.ERROR, request,
                                        error.getID(),
                                        requestMessage.getIssuer(),
                                        error.getInResponseTo());
                            }
                        }
                        break;
                    // Uses the same success check again, with failures audited as authorization
                    // responses.
                    case AUTHORIZATION:
                        if (requestMessage.getStatusCode().equals(
                                "urn:oasis:names:tc:SAML:2.0:status:Success")) {
                            processAuthorizationRequest(requestMessage, request, response);
                        } else {
                            error = sendErrorBack(request, requestMessage, response,
                                    requestMessage.getStatusCode(),
                                    requestMessage.getStatusMessage());
                            if (error != null) {
                                iaServer.getAudit().
                                        audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request,
                                        error.getID(),
                                        requestMessage.getIssuer(),
                                        error.getInResponseTo());
                            }
                        }
                        break;
                    // Any other type is answered with RequestUnsupported. The returned response is
                    // not checked here, and the message is logged both as a warning and as
                    // unknown.
                    default:
                        iaServer.getAudit().
                                audit(Audit.Level.WARN, request,
                                Audit.AppLogEventId.REQUEST_PROCESSING_ERROR,
                                "Not supported request type");
                        sendErrorBack(request, requestMessage, response,
                                "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported",
                                "Unsupported request type.");
                        iaServer.getAudit().
                                audit_UNKNOWN_MESSAGE_RECEIVED(Audit.Level.ERROR, request);
                }
            }
        } finally {
            Audit.clearRequest(request);
        }
    }

    /**
     * Builds and sends a SAML response that carries only a status, tied to the original request ID
     * and addressed to the original issuer at its consumer service URL. Returns the sent response,
     * or null if building or sending threw.
     */
    protected Response sendErrorBack(HttpServletRequest request,
            RequestMessage requestMessage,
            HttpServletResponse response,
            String statusCode,
            String statusMessage) {
        try {
            return iaClient.sendResponse(requestMessage.getId(),
                    null,
                    request,
                    response,
                    statusCode,
                    statusMessage,
                    requestMessage.getIssuer(),
                    requestMessage.getConsumerServiceURL());
        } catch (Exception ex) {
            iaServer.getAudit().
                    audit(Audit.Level.ERROR, request,
                    Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            ex.printStackTrace();
        }
        // Reached only after an exception has been audited and printed.
        return null;
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Both HTTP methods share one dispatch, so a message is handled the same way whichever
        // method carried it.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Authentication request processing.
     */
    protected void processAuthenticationRequest(RequestMessage requestMessage,
            HttpServletRequest request,
            HttpServletResponse response){
        // Any exception from discovery, the policy check or sending ends in a Responder error to
        // the requester, audited as an authentication response.
        try{
            iaServer.getAudit().
                    audit_AUTHN_REQ_RECEIVED(Audit.Level.INFO, request,
                        requestMessage.getId(), requestMessage.getIssuer());                
            // Discovery picks the authentication provider from the HTTP request and the message. A
            // null result means none was picked, and the WAYF page is shown instead of sending
            // anything.
            Destination destination = 
                    iaServer.getDiscovery().discoverAuthnProviderURL(request, requestMessage);
            if (destination != null) {
                // Sets the client's provider ID before the client is used below for the origin
                // issuer and the outgoing request.
                iaClient.setIaId(destination.getProviderId());
                String originIssuer = iaClient.getOriginIssuer(request);

                Decision decision=iaServer.getAuthzProvider().
                        isAuthenticationAllowed(
                        request,
                        requestMessage.getIssuer(),
                        originIssuer,
                        destination);

                // Any decision other than Permit, including Deny, NotApplicable or Indeterminate,
                // is refused with RequestDenied. The method then returns without contacting the
                // provider.
                if (!decision.getDecision().equals(DecisionType.DECISION.Permit)) {
                    iaServer.getAudit().
                            audit(Audit.Level.TRACE, request,
                            Audit.AppLogEventId.UNAUTHORIZED_REQUEST,
                            "Unauthorized request");
                    Response error = sendErrorBack(request, requestMessage, response,
                            "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                            "Authentication not permitted by policies.");
                    if (error != null) {
                        iaServer.getAudit().
                                audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request,
                                    error.getID(), requestMessage.getIssuer(),
                                    error.getInResponseTo());
                    }
                    return;
                }
                // The requester's conditions are passed on to the outgoing authentication request
                // unchanged.
                Conditions conditions = requestMessage.getConditions();
                RequestResult requestResult = iaClient.requestAuthenticationToken(
                        request, response, originIssuer, conditions);

                // On REDIRECTED, the outgoing request ID is stored with this message in
                // RequestLinker, which gives a way back from that ID to the original request.
                // Statuses other than REDIRECTED and ERROR lead to no further action here.
                if (requestResult.getStatus()==RequestResult.Status.REDIRECTED) {
                    RequestLinker.linkRequest(requestResult.getId(), requestMessage);
                    iaServer.getAudit().
                            audit_AUTHN_REQ_SENT(Audit.Level.INFO, request,
                            requestResult.getId(), destination.getProviderId());
                } else if (requestResult.getStatus()==RequestResult.Status.ERROR) {
                    // A client-side ERROR is reported to the requester with the Responder status.
                    Response error = sendErrorBack(request, requestMessage, response,
                            "urn:oasis:names:tc:SAML:2.0:status:Responder",
                            "Internal server error sending authentication request.");
                    if (error != null) 
                        iaServer.getAudit().
                            audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request,
                            error.getID(),
                            requestMessage.getIssuer(),
                            error.getInResponseTo());
                }
            } else {
                iaServer.getDiscovery().showWAYF(request, response, requestMessage);
            }
        } catch (Exception ex) {
            iaServer.getAudit().
                    audit(Audit.Level.ERROR, request, 
                            Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, ex);              
            Response error = sendErrorBack(request, requestMessage, response,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "Internal server error processing authentication request.");
            if (error != null) {
                    iaServer.getAudit().
                            audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request,
                            error.getID(),
                            requestMessage.getIssuer(),
                            error.getInResponseTo());
            }
        }        
    }

    /**
     * Attribute request processing.
     */
    protected void processAttributeRequest(RequestMessage requestMessage,
            HttpServletRequest request,
            HttpServletResponse response){
        // Audits the request, then either hands it to the attribute processor or, when automatic
        // authentication is on and no token is present, starts an authentication first.
        try{
            iaServer.getAudit().audit_ATTR_REQ_RECEIVED(Audit.Level.INFO, request,
                    requestMessage.getId(), requestMessage.getIssuer());
            // With AUTO_AUTHENTICATION off, the request goes straight to the attribute processor.
            if (iaServer.getConfig().AUTO_AUTHENTICATION) {
                /*
                 * Lookup whether there is an AuthorizationToken or
                 * AuthenticationToken associated to this request message.
                 */
                 List<Token> tokens = new ArrayList<>();
                 // Gathers the tokens carried in the message together with any that RequestLinker
                 // holds under the message ID. A null list from the linker is treated as no
                 // tokens.
                 tokens.addAll(requestMessage.getTokens());
                 List<Token> authnTokens =
                         RequestLinker.getAuthenticationTokens(requestMessage.getId());
                 if (authnTokens != null) {
                     tokens.addAll(authnTokens);
                 }


                boolean found = false;
                // found becomes true if at least one token is an authentication or authorization
                // token. The loop does not stop early, but the result is the same.
                for (Token token : tokens) {
                    if (token instanceof AuthenticationToken
                            || token instanceof AuthorizationToken) {
                        found = true;
                    } 
                }

                if (!found) {
                    /*
                     * The user must be authenticated
                     */
                    iaServer.getAudit().audit(
                            Audit.Level.DEBUG, request,
                            Audit.AppLogEventId.REQUEST_PROCESSING_INFO,
                            "Requesting user authentication...");
                    // Follows the same discovery and policy steps as an authentication request,
                    // but its errors are audited as attribute responses.
                    Destination destination =
                            iaServer.getDiscovery().discoverAuthnProviderURL(
                            request, requestMessage);
                    if (destination != null) {
                        iaClient.setIaId(destination.getProviderId());
                        String originIssuer = iaClient.getOriginIssuer(request);                        
                        Decision decision=iaServer.getAuthzProvider().
                                isAuthenticationAllowed(request,
                                requestMessage.getIssuer(),
                                originIssuer,
                                destination);
                        if (!decision.getDecision().equals(DecisionType.DECISION.Permit)) {
                            iaServer.getAudit().
                                    audit(Audit.Level.TRACE, request,
                                    Audit.AppLogEventId.UNAUTHORIZED_REQUEST,
                                    "Unauthorized request");
                            // Tokens stored for this message ID are removed on every failure exit,
                            // so none stay linked after an error response.
                            RequestLinker.removeAuthenticationTokens(requestMessage.getId());
                            Response error = sendErrorBack(
                                    request, requestMessage, response,
                                    "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                                    "Authentication not permitted by policies.");
                            if (error != null) {
                                iaServer.getAudit().
                                        audit_ATTR_RESP_SENT(Audit.Level.ERROR, request,
                                            error.getID(),
                                            requestMessage.getIssuer(),
                                            error.getInResponseTo());
                            }
                            return;
                        }
                        // Unlike the authentication path, no conditions are passed on here.
                        RequestResult requestResult = iaClient.requestAuthenticationToken(
                                request, response, originIssuer);

                        if (requestResult.getStatus() == RequestResult.Status.REDIRECTED) {
                            // Two links are stored under the outgoing ID: a message rebuilt from
                            // the outgoing SAML request, and a one-entry map from this HTTP
                            // request to the pending attribute request.
                            RequestLinker.linkRequest(requestResult.getId(),
                                    new SAMLRequestMessage(requestResult.getSAMLRequest()));
                            Map<HttpServletRequest,RequestMessage> attributeRequest =
                                    new HashMap<>();
                                attributeRequest.put(request, requestMessage);
                            RequestLinker.linkAuthenticationRequest(
                                    requestResult.getId(),
                                    attributeRequest);
                            iaServer.getAudit().
                                    audit_AUTHN_REQ_SENT(Audit.Level.INFO, request, 
                                        requestResult.getId(),
                                        destination.getProviderId());
                        } else if (requestResult.getStatus() == RequestResult.Status.ERROR) {
                            RequestLinker.removeAuthenticationTokens(requestMessage.getId());
                            Response error = sendErrorBack(
                                    request, requestMessage, response,
                                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                                    "Internal server error requesting external attributes.");
                            if (error != null) {
                                iaServer.getAudit().
                                        audit_ATTR_RESP_SENT(Audit.Level.ERROR, request,
                                            error.getID(),
                                            requestMessage.getIssuer(),
                                            error.getInResponseTo());
                            }
                        }
                    } else {
                        // No provider was discovered, so the WAYF page is shown. The attribute
                        // request is neither answered nor linked at this point.
                        iaServer.getDiscovery().showWAYF(request, response, requestMessage);
                    }                
                }else{
                    // An authentication or authorization token is already present, so no
                    // authentication is started.
                    attributeRequestProcessor.processAttributeRequest(requestMessage,request,response);
                }
            } else {
                attributeRequestProcessor.processAttributeRequest(requestMessage, request, response);
            }
        } catch(Exception ex){
            iaServer.getAudit().audit(Audit.Level.ERROR, request, 
                    Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, ex);
            // Clears any stored tokens for this message before the Responder error is sent.
            RequestLinker.removeAuthenticationTokens(requestMessage.getId());
            Response error = sendErrorBack(request, requestMessage, response,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "Internal server error processing attribute request.");
            if (error != null) {
                iaServer.getAudit().
                        audit_ATTR_RESP_SENT(Audit.Level.ERROR, request, 
                            error.getID(),
                            requestMessage.getIssuer(), error.getInResponseTo());
            }            
        }
    }

    /**
     * Forwards an authorization question to a discovered provider once the local policy allows it.
     * Failures are answered with a SAML status and audited as authorization responses.
     */
    protected void processAuthorizationRequest(RequestMessage requestMessage,
            HttpServletRequest request,
            HttpServletResponse response){
        try{
            iaServer.getAudit().audit_AUTHZ_REQ_RECEIVED(Audit.Level.INFO, request, 
                requestMessage.getId(), requestMessage.getIssuer());

            // Uses authorization discovery. A null result again leads to the WAYF page.
            Destination destination =
                    iaServer.getDiscovery().discoverAuthzProviderURL(request, requestMessage);
            if (destination != null) {
                iaClient.setIaId(destination.getProviderId());
                String originIssuer = iaClient.getOriginIssuer(request);
                // Checked with isAuthorizationAllowed rather than the authentication check used on
                // the other two paths.
                Decision decision=iaServer.getAuthzProvider().
                        isAuthorizationAllowed(
                        request, requestMessage.getIssuer(), originIssuer, destination);

                if (!decision.getDecision().equals(DecisionType.DECISION.Permit)) {                    
                    iaServer.getAudit().
                            audit(Audit.Level.TRACE, request,
                            Audit.AppLogEventId.UNAUTHORIZED_REQUEST,
                            "Unauthorized request");
                    Response error = sendErrorBack(request, requestMessage, response,
                            "urn:oasis:names:tc:SAML:2.0:status:RequestDenied",
                            "Authorization not permitted by policies.");
                    if (error != null) {
                        iaServer.getAudit().
                                audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request, 
                                    error.getID(),
                                    requestMessage.getIssuer(), error.getInResponseTo());
                    }
                    return;
                }

                // The outgoing request carries the message's subject, action, resource and tokens,
                // the domain of the chosen destination, and the origin issuer.
                RequestResult requestResult = iaClient.requestAuthorizationToken(
                        request, response,
                        requestMessage.getSubjectId(), destination.getDomain(),
                        requestMessage.getActionId(), requestMessage.getResourceId(),
                        originIssuer,
                        requestMessage.getTokens());
                // As with authentication, only REDIRECTED stores the link and only ERROR sends a
                // Responder error.
                if (requestResult.getStatus() == RequestResult.Status.REDIRECTED) {
                    RequestLinker.linkRequest(requestResult.getId(), requestMessage);
                    iaServer.getAudit().audit_AUTHZ_REQ_SENT(Audit.Level.INFO, request,
                            requestResult.getId(),
                            destination.getProviderId());
                } else if (requestResult.getStatus() == RequestResult.Status.ERROR) {
                    Response error = sendErrorBack(request, requestMessage, response,
                            "urn:oasis:names:tc:SAML:2.0:status:Responder",
                            "Internal server error sending authorization request.");
                    if (error != null) {
                        iaServer.getAudit().
                                audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request, 
                                        error.getID(),
                                        requestMessage.getIssuer(), 
                                        error.getInResponseTo());
                    }
                }
            } else {
                iaServer.getDiscovery().showWAYF(request, response, requestMessage);
            }
        } catch(Exception ex){
            // Any exception here produces a Responder status with an authorization-specific
            // message.
            iaServer.getAudit().audit(Audit.Level.ERROR, request, 
                    Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, ex);            
            Response error = sendErrorBack(request, requestMessage, response,
                    "urn:oasis:names:tc:SAML:2.0:status:Responder",
                    "Internal server error processing authorization request.");
            if (error != null) {
                iaServer.getAudit().
                        audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request,
                        error.getID(), requestMessage.getIssuer(), 
                        error.getInResponseTo());
            }           
        }
    }
}
