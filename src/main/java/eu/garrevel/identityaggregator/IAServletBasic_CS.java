/*
 * Handles the SAML responses that providers send back, and ties each one to the request it
 * answers. processRequest looks up the original request through RequestLinker by the response's
 * InResponseTo id and hands it to the authentication, attribute or authorization handler. An
 * authentication response either resumes an attribute request that was waiting on it or is turned
 * into tokens for the requester. Attribute responses are translated and gathered per request until
 * no provider is left to ask, then sent back as one answer. Failures become SAML error responses
 * through sendErrorBack, and released attributes can trigger an e-mail built from a template.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.client.RequestResult;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.IssuerBuilder;

/**
 * Servlet that manages the requests and responses between the IAClient and the IAConsumerService.
 */
public class IAServletBasic_CS extends HttpServlet
{
    /**
     * Set once in init and shared by every request this servlet instance serves;
     * processAttrResponse sets iaClient's provider id, for its own thread, before each onward
     * attribute request.
     */
    protected IAClient iaClient;
    protected IAConsumerService iaCS;
    protected AttributeRequestProcessor attributeRequestProcessor;
    
    /** 
     * Processes a received response and dispatches it according to the type of the linked request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException
    {
        // The per-request audit context is opened here and cleared in the finally block, so it is
        // released even when dispatch throws.
        Audit.initRequest(request);
        try {
            ResponseMessage responseMessage = iaCS.processResponse(request);
        
            String inResponseTo = responseMessage == null ? null : responseMessage.getInResponseTo();
            // The id links this response to the request message stored earlier under the outgoing
            // request id, as processAttrResponse does with RequestLinker.linkRequest.
            RequestMessage requestMessage = RequestLinker.getRequest(inResponseTo);
            // A message that could not be read, or that answers no pending request (an unknown
            // id, or a response already handled), gets the error page.
            if (requestMessage == null) {
                request.getRequestDispatcher("error.jsp").include(request, response);
                iaCS.getAudit().audit_UNKNOWN_MESSAGE_RECEIVED(Audit.Level.ERROR, request);
                return;
            }
            
            // A type not covered by the three cases is ignored, but its link is still removed
            // below.
            switch (requestMessage.getType()) {
                case AUTHENTICATION:
                    processAuthnResponse(requestMessage, responseMessage, request, response);
                    break;
                    
                case ATTRIBUTE:
                    processAttrResponse(requestMessage, responseMessage, request, response);
                    break;
                    
                case AUTHORIZATION:
                    processAuthzResponse(requestMessage, responseMessage, request, response);
                    break;
                    
            }
            
            // The link is dropped only after dispatch returns normally, so a second response with
            // the same InResponseTo no longer finds a request.
            RequestLinker.removeLink(inResponseTo);
        } finally {
            Audit.clearRequest(request);
        }
    }
    
    /** 
     * Processes the received authentication response.
     * 
     * @param requestMessage authentication request message
     * @param responseMessage authentication response message
     * @param request servlet request
     * @param response servlet response
     */
    protected void processAuthnResponse(RequestMessage requestMessage, ResponseMessage responseMessage,
            HttpServletRequest request, HttpServletResponse response)
    {
        try {
            iaCS.getAudit().audit_AUTHN_RESP_RECEIVED(Audit.Level.INFO, request, 
                responseMessage.getId(), responseMessage.getIssuer(), responseMessage.getInResponseTo());
            
            // Only an exact match with the SAML success URI counts as success; any other status
            // code is passed back to the requester unchanged through sendErrorBack.
            if (responseMessage.getStatusCode().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                // A non-null result means an attribute request was waiting for this
                // authentication. It is stored as a map from the servlet request to its message,
                // and only its first entry is used.
                Map<HttpServletRequest, RequestMessage> attributeRequest = 
                    RequestLinker.getAuthenticationLink(requestMessage.getId());
                if (attributeRequest != null){
                    // The link is removed before processing, so this authentication cannot resume
                    // the same attribute request twice.
                    RequestLinker.removeAuthenticationLink(requestMessage.getId());
                    Map.Entry<HttpServletRequest, RequestMessage> attrRequest = attributeRequest.entrySet().iterator().next();
                    RequestMessage attrRequestMessage = attrRequest.getValue();
                    // The inner finally clears this audit context once attribute request
                    // processing returns or throws.
                    Audit.initRequest(request);
                    try {
                    // After this reassignment the catch block below answers the waiting attribute
                    // requester rather than the authentication request.
                    requestMessage = attrRequestMessage;
                    // Tokens are generated for the attribute requester's issuer and stored under
                    // its request id, so processAttributeRequest can use them.
                    List<Token> tokens = iaCS.generateTokens(request, responseMessage.getTokens(), attrRequestMessage.getIssuer());
                    RequestLinker.linkAuthenticationTokens(attrRequestMessage.getId(), tokens);
                    
                    attributeRequestProcessor.processAttributeRequest(attrRequestMessage, request, response);
                    } finally {
                        Audit.clearRequest(request);
                    }
                }
                else {
                    // No attribute request was waiting, so the authentication tokens go straight
                    // back to the original issuer at its consumer service URL.
                    List<Token> tokens = iaCS.generateTokens(request, 
                            responseMessage.getTokens(), requestMessage.getIssuer());
                    Response samlResponse = iaClient.sendResponse(requestMessage.getId(), tokens, 
                            request,
                            response, requestMessage.getIssuer(), requestMessage.getConsumerServiceURL());
                                        
                    iaCS.getAudit().audit_AUTHN_RESP_SENT(Audit.Level.INFO, request, samlResponse.getID(),
                        requestMessage.getIssuer(), samlResponse.getInResponseTo());
                    
                    // If several AuthenticationTokens are present, the last one's subject is used;
                    // with none, no AUTHENTICATION audit entry is written.
                    String subjectId = null;
                    for(Token token: tokens)
                        if (token instanceof AuthenticationToken)
                            subjectId = ((AuthenticationToken) token).getSubjectId();

                    if (subjectId != null)
                        iaCS.getAudit().audit_AUTHENTICATION(Audit.Level.INFO, request, requestMessage.getOriginIssuer(), subjectId); 
                }
            } else {
                // A null result means sendErrorBack itself failed and has already written its own
                // audit entry, so no sent-response entry is logged.
                Response samlResponse = sendErrorBack(request, requestMessage, response, 
                        responseMessage.getStatusCode(), responseMessage.getStatusMessage());
                if (samlResponse != null)
                    iaCS.getAudit().audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                        requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
            }
        } catch (Exception ex) {
            // Any exception here, including one from the resumed attribute request, is answered
            // with a Responder status and a generic message.
            iaCS.getAudit().audit(Audit.Level.ERROR, request, Audit.AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
            Response samlResponse = sendErrorBack(request, requestMessage, response, 
                    "urn:oasis:names:tc:SAML:2.0:status:Responder", "Internal server error processing authentication response.");
            if (samlResponse != null)
                    iaCS.getAudit().audit_AUTHN_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                        requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
        }
    }
    
    
    /**
     * Delegates to the consumer service's attribute translator. The destination argument is the
     * party whose naming the attributes arrive in, and the issuer is the requester they are
     * translated for.
     */
    protected List<Attribute> translateResponseAttributes(HttpServletRequest request, 
            String destination, String issuer, List<Attribute> attributes, String subjectId)
    {
        return iaCS.getAttributeTranslator().translateResponseAttributes(request, destination, issuer, attributes, subjectId);
    }
    
    /**
     * Callers pass the responding provider first and the requester second; the translator takes
     * them in that order, as AttributeTranslator does, and so uses the provider-to-requester
     * dictionary.
     */
    protected String translateResponseSubjectId(HttpServletRequest request, 
            String issuer, String destination, String subjectId)
    {
        return iaCS.getID_Translator().translateResponseSubjectId(request, issuer, destination, subjectId);
    }
    
    protected void processAttrResponse(RequestMessage requestMessage, ResponseMessage responseMessage,
            HttpServletRequest request, HttpServletResponse response)
    {
        try {
            iaCS.getAudit().audit_ATTR_RESP_RECEIVED(Audit.Level.INFO, request, 
                responseMessage.getId(), responseMessage.getIssuer(), responseMessage.getInResponseTo());
            
            if (responseMessage.getStatusCode().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                List<Attribute> recoveredAttributes = responseMessage.getAttributes();
                
                // Translation runs in two steps: first from the responding provider's naming to
                // the requester's, then, if the response names a domain, again from that domain's
                // naming.
                recoveredAttributes = translateResponseAttributes(request, 
                        responseMessage.getIssuer(), requestMessage.getIssuer(), recoveredAttributes,
                        requestMessage.getSubjectId());
                
                if (responseMessage.getDomain() != null) {
                    recoveredAttributes = translateResponseAttributes(request, 
                        responseMessage.getDomain(), requestMessage.getIssuer(), recoveredAttributes,
                        requestMessage.getSubjectId());
                }
                
                List<Token> tokens = new ArrayList<Token>();
               
                // An AttributeToken is built only when the response carried tokens, because its
                // subject comes from the first one; a response without tokens yields no attribute
                // token here.
                if (!responseMessage.getTokens().isEmpty()) {
                    List<SAMLAttribute> attributes = new ArrayList<SAMLAttribute>();
                    Iterator<Attribute> it = recoveredAttributes.iterator();
                    while (it.hasNext()) {
                        Attribute attribute = it.next();
                        attributes.add(attribute.toSAMLAttribute());
                    }
                    
                    // The subject id goes through the same two translation steps as the
                    // attributes: provider first, then domain if present.
                    String subjectId = translateResponseSubjectId(request,
                            responseMessage.getIssuer(), requestMessage.getIssuer(), responseMessage.getTokens().get(0).getSubjectId());

                    if (responseMessage.getDomain() != null) {
                        subjectId = translateResponseSubjectId(request,
                            responseMessage.getDomain(), requestMessage.getIssuer(), subjectId);
                    } 
                    
                    // The new assertion holds the translated attributes and takes the place of the
                    // provider's own AttributeTokens, which the loop below leaves out while
                    // keeping every other token type.
                    Assertion assertion = SAMLUtil.createAttrAssertion(subjectId, attributes);
                    assertion.setIssuer(new IssuerBuilder().buildObject());
                    assertion.getIssuer().setValue(iaCS.getConfig().ID);
                    AttributeToken attributeToken = new AttributeToken(assertion);
                    
                    tokens.add(attributeToken);
                }
                
                for (Token token: responseMessage.getTokens()) {
                    if (!(token instanceof AttributeToken)) {
                        tokens.add(token);
                    }
                }
                
                // Tokens build up under the request message across all providers that are asked,
                // and are read back once the last one has answered.
                RequestLinker.LinkResponseTokens(requestMessage, tokens);
                
                // The map holds the providers still to be asked; an empty map means every provider
                // has answered and the combined answer can be sent.
                Map<Destination, SubjectAttributesList> providersAttributesMap = RequestLinker.getProvidersMap(requestMessage);
               
                if (providersAttributesMap.isEmpty()) {
                
                    // The combined tokens are read and removed from the linker before sending, so
                    // they are not carried into a later request.
                    List<Token> responseTokens = RequestLinker.getResponseTokens(requestMessage);
                    RequestLinker.removeResponseTokens(requestMessage);
                    
                    Response samlResponse = iaClient.sendResponse(requestMessage.getId(), responseTokens, 
                            request, 
                            response, 
                            requestMessage.getIssuer(),
                            requestMessage.getConsumerServiceURL());
                    
                    iaCS.getAudit().audit_ATTR_RESP_SENT(Audit.Level.INFO, request, samlResponse.getID(),
                                requestMessage.getIssuer(), samlResponse.getInResponseTo());
                    
                    // Auditing is done based on the final set of response tokens
                    List<String> attrNames = new ArrayList<String>();
                    // Every attribute id in every AttributeToken is collected for one release
                    // audit, while each AuthorizationToken gets its own audit entry with its
                    // resource split by decodeValues.
                    for(Token responseToken: responseTokens) {
                        if (responseToken instanceof AttributeToken) {
                            List<Attribute> responseAttributes = ((AttributeToken) responseToken).getAttributes();
                            
                            for(Attribute responseAttribute: responseAttributes) {
                                attrNames.add(responseAttribute.getId());
                            }
                        } else if (responseToken instanceof AuthorizationToken) {
                            AuthorizationToken authorizationToken = (AuthorizationToken) responseToken;
                            
                            iaCS.getAudit().audit_AUTHZ_TOKEN_RELEASE(Audit.Level.INFO, request, authorizationToken.getAudienceURI(), decodeValues(authorizationToken.getResource()), authorizationToken.getSubjectId(), authorizationToken.getNotOnOrAfter());
                        }
                    }
                    
                    if (!attrNames.isEmpty()) {
                        iaCS.getAudit().audit_ATTR_RELEASE(Audit.Level.INFO, request, requestMessage.getOriginIssuer(), attrNames, requestMessage.getSubjectId());

                        // Notify attribute release
                        Object notificationNeeded = request.getSession(true).getAttribute("NotificationNeeded");
                        // getSession(true) creates a session if there is none. Mail is sent only
                        // when the session flag is a Boolean true, and to the address discovery
                        // returns for the subject.
                        if (notificationNeeded != null && (Boolean) notificationNeeded) {
                            String notificationEmailAddress = iaCS.getDiscovery().getNotificationEmailAddress(request, requestMessage.getSubjectId());
                            sendUserNotification(notificationEmailAddress, requestMessage.getSubjectId(), attributeRequestProcessor.getOriginIssuer(requestMessage), attrNames);
                        }
                    }
                } else {
                    // Providers are asked one at a time. Example with providers A and B left: this
                    // response sends a request to A and removes A; A's response sends one to B;
                    // B's response finds the map empty and the final answer goes out.
                    Destination destination = providersAttributesMap.keySet().iterator().next();
                    List<Attribute> attributes = providersAttributesMap.get(destination).getAttributes();
                    String subjectId = providersAttributesMap.get(destination).getSubjectId();
                    
                    iaClient.setIaId(destination.getProviderId());
                    // The response is passed so the client can send the user on to the provider,
                    // and the original request's tokens and encryption certificate go with it.
                    RequestResult requestResult = iaClient.requestAttributeAssertion(
                            (String) null, 
                            response, 
                            attributes,
                            subjectId, 
                            destination.getDomain(),
                            requestMessage.getOriginIssuer(), 
                            requestMessage.getAttrEncrX509Cert(), 
                            requestMessage.getTokens(),
                            new Transaction());
                    if (requestResult.getStatus() == RequestResult.Status.REDIRECTED) {
                        // The new outgoing id is linked to the same request message, so the
                        // provider's answer comes back through processRequest to this method.
                        RequestLinker.linkRequest(requestResult.getId(), requestMessage);
                        providersAttributesMap.remove(destination);

                        iaCS.getAudit().audit_ATTR_REQ_SENT(Audit.Level.INFO, request, requestResult.getId(), destination.getProviderId());
                    } else if (requestResult.getStatus() == RequestResult.Status.ERROR) {
                        // On ERROR the gathered tokens are discarded and the requester gets a
                        // Responder error; any other status leaves the map and tokens as they are.
                        RequestLinker.removeResponseTokens(requestMessage);
                        Response samlResponse = sendErrorBack(request, requestMessage, response, 
                                "urn:oasis:names:tc:SAML:2.0:status:Responder", "Internal server error sending attribute request.");
                        if (samlResponse != null)
                            iaCS.getAudit().audit_ATTR_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                                requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
                    }
                }
            } else {
                // A failed provider ends the whole aggregation: the gathered tokens are dropped
                // and the provider's status is sent back.
                RequestLinker.removeResponseTokens(requestMessage);
                Response samlResponse = sendErrorBack(request, requestMessage, response, 
                        responseMessage.getStatusCode(), responseMessage.getStatusMessage());
                if (samlResponse != null)
                    iaCS.getAudit().audit_ATTR_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                        requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
            }
        } catch (Exception ex) {
            // Tokens are cleared first so a failed aggregation leaves nothing behind in the
            // linker.
            RequestLinker.removeResponseTokens(requestMessage);
            iaCS.getAudit().audit(Audit.Level.ERROR, request, Audit.AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
            Response samlResponse = sendErrorBack(request, requestMessage, response, 
                    "urn:oasis:names:tc:SAML:2.0:status:Responder", "Internal server error processing attribute response.");
            if (samlResponse != null)
                    iaCS.getAudit().audit_ATTR_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                        requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
        }
    }
    
    protected void processAuthzResponse(RequestMessage requestMessage, ResponseMessage 
            responseMessage, HttpServletRequest request, HttpServletResponse response)
    {
        try {
            // The received-response audit entry is written only on success; on failure only the
            // error response sent back is audited.
            if (responseMessage.getStatusCode().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                iaCS.getAudit().audit_AUTHZ_RESP_RECEIVED(Audit.Level.INFO, request, 
                    responseMessage.getId(), responseMessage.getIssuer(), responseMessage.getInResponseTo());
            
                // The provider's tokens are sent back unchanged, and the audit below reads the
                // same tokens.
                iaClient.sendResponse(requestMessage.getId(), responseMessage.getTokens(), 
                        request, 
                        response, 
                        requestMessage.getIssuer(),
                        requestMessage.getConsumerServiceURL());
                
                List<Token> responseTokens = responseMessage.getTokens();
                
                // Auditing is done based on the final set of response tokens
                for(Token responseToken: responseTokens) {
                    if (responseToken instanceof AuthorizationToken) {
                        AuthorizationToken authorizationToken = (AuthorizationToken) responseToken;

                        iaCS.getAudit().audit_AUTHZ_TOKEN_RELEASE(Audit.Level.INFO, request, authorizationToken.getAudienceURI(), decodeValues(authorizationToken.getResource()), authorizationToken.getSubjectId(), authorizationToken.getNotOnOrAfter());
                    }
                }
                
            } else {
                Response samlResponse = sendErrorBack(request, requestMessage, response, 
                        responseMessage.getStatusCode(), responseMessage.getStatusMessage());
                if (samlResponse != null)
                    iaCS.getAudit().audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                        requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
            }
        } catch (Exception ex) {
            iaCS.getAudit().audit(Audit.Level.ERROR, request, Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            Response samlResponse = sendErrorBack(request, requestMessage, response, 
                    "urn:oasis:names:tc:SAML:2.0:status:Responder", "Internal server error processing authorization response.");
            if (samlResponse != null)
                iaCS.getAudit().audit_AUTHZ_RESP_SENT(Audit.Level.ERROR, request, samlResponse.getID(), 
                    requestMessage.getIssuer(), samlResponse.getInResponseTo()); 
        }
    }
    
    /**
     * reset() drops any buffered output and headers so that only the error response is written. On
     * a committed response it throws IllegalStateException, which is caught like any failure,
     * audited, and returned as null.
     */
    protected Response sendErrorBack(HttpServletRequest request, RequestMessage requestMessage, 
            HttpServletResponse response, String statusCode, String statusMessage)
    {
        try {
            // Clearing the response first matters because the caller may already have started
            // writing a normal answer before failing.
            response.reset();
            return iaClient.sendResponse(requestMessage.getId(), null, request, response, statusCode, statusMessage, 
                    requestMessage.getIssuer(), requestMessage.getConsumerServiceURL());
        } catch (Exception ex) {
            iaCS.getAudit().audit(Audit.Level.ERROR, request, Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            ex.printStackTrace();
            return null;
        }
    }
    
    protected String getConfigFilePath()
    {
        // trim() removes a trailing newline or spaces that the text file may hold around the path.
        return readFile("/WEB-INF/configFilePath.txt").trim();
    }
    
    protected String getClientConfigFilePath()
    {
        return readFile("/WEB-INF/clientConfigFilePath.txt").trim();
    }
    
    /**
     * Reads a web application resource into a string. The container must return the content as a
     * ByteArrayInputStream, whose available() gives the full length, so one read fills the buffer.
     */
    private String readFile(String file)
    {
        ByteArrayInputStream b = null;
        try {
            URL url = getServletContext().getResource(file);
            b = (ByteArrayInputStream) url.getContent();
            int length = b.available();
            byte[] buff = new byte[length];
            b.read(buff);
            // Bytes are decoded with the platform default charset.
            return new String(buff);
        } catch (IOException ex) {
            ex.printStackTrace();
            // On an I/O error the caller gets null instead of a path.
            return null;
        } finally {
            try {
                if (b != null)
                    b.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The consumer service is built first, because the attribute request processor is made from
     * the client together with the service's authorization provider, discovery, translators and
     * config.
     */
    public void init() throws ServletException
    {
        Transaction initializationTransaction = new Transaction();

        try {
            iaCS = new IAConsumerService(getConfigFilePath(), initializationTransaction);
            iaClient = new IAClient(getClientConfigFilePath());
            attributeRequestProcessor = new AttributeRequestProcessor(iaClient, iaCS.getAuthzProvider(), iaCS.getDiscovery(), iaCS.getAttributeTranslator(), iaCS.getID_Translator(), iaCS.getConfig());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Initialization errors are logged, audited once the consumer service exists, and
            // rethrown, so the container does not put the servlet in service with null fields.
            if (iaCS != null)
                iaCS.getAudit().audit(Audit.Level.ERROR, initializationTransaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_ERROR, ex);
            throw new ServletException(ex);
        }
    }

    /** 
     * Handles the HTTP GET method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException 
    {
        // GET and POST are handled alike, so responses that arrive by either HTTP method reach
        // processRequest.
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP POST method.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException 
    {
        processRequest(request, response);
    }
    
    /** 
     * Returns a short description of the servlet.
     * 
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() 
    {
        return "Short description";
    }
    
    /**
     * Fills the notification mail template with user information and sends it to the
     * given e-mail address.
     * 
     * @param notificationEmailAddress user's e-mail address
     * @param userId user id
     * @param attributeRequestor the party that requested the user attributes
     * @param attributeNames list with the names of the attributes sent to attributeRequestor 
     */
    private void sendUserNotification(String notificationEmailAddress, String userId, 
            String attributeRequestor, List<String> attributeNames) throws IOException, MessagingException 
    {
        // The template path and subject come from the consumer service configuration.
        FileInputStream fstream = new FileInputStream(iaCS.getConfig().NOTIFICATION_MAIL_TEMPLATE_PATH);
        
        BufferedReader in = new BufferedReader(new InputStreamReader(new DataInputStream(fstream)));
        StringWriter msg = new StringWriter();
        PrintWriter out = new PrintWriter(msg);
        String strLine;
        
        StringWriter attributeList = new StringWriter();
        PrintWriter attrList = new PrintWriter(attributeList);
        Iterator<String> attributeNamesIterator = attributeNames.iterator();
        while(attributeNamesIterator.hasNext()) {
            // Names become one indented line each, with line breaks only between them. Example:
            // mail and cn give "    - mail", a line break, then "    - cn".
            attrList.print("    - " + attributeNamesIterator.next());
            if(attributeNamesIterator.hasNext())
                attrList.println();
        }
        attrList.close();
        
        // One timestamp is taken, so every #DATE# in the template shows the same time.
        Date date = new Date();
        
        // Placeholders are replaced line by line, so a placeholder split across two template lines
        // is not replaced. The template is closed even when reading or a replacement fails.
        try {
            while ((strLine = in.readLine()) != null) {
                strLine = strLine.replace("#USER_ID#", userId);
                strLine = strLine.replace("#ATTRIBUTE_REQUESTOR#", attributeRequestor);
                strLine = strLine.replace("#DATE#", date.toString());
                strLine = strLine.replace("#ATTRIBUTE_LIST#", attributeList.toString());
                
                out.println(strLine);
            }
        } finally {
            in.close();
        }
        out.close();
        
        sendMail(notificationEmailAddress, iaCS.getConfig().NOTIFICATION_MAIL_SUBJECT, msg.toString());
    }
    
    /**
     * Builds SMTP settings from the configuration and sends a plain-text message from the
     * configured sender address.
     */
    public void sendMail(String address, String subject, String text) throws MessagingException 
    {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", iaCS.getConfig().MAIL_SMTP_HOST);
        if (iaCS.getConfig().MAIL_SMTP_PORT != null) {
            // The port is set only when configured; otherwise JavaMail uses its default.
            properties.setProperty("mail.smtp.port", iaCS.getConfig().MAIL_SMTP_PORT);
        }
        if (iaCS.getConfig().MAIL_USE_SSL) {
            properties.setProperty("mail.smtp.ssl.enable", "true");
        }
        Session session = null;

        // SMTP authentication is turned on only when a user or a password is configured.
        if (iaCS.getConfig().MAIL_AUTHENTICATION_USER == null 
                && iaCS.getConfig().MAIL_AUTHENTICATION_PASSWORD == null) {
            // Session.getDefaultInstance returns the JVM-wide default session once it exists, so
            // settings passed in later calls do not replace those of the first call.
            session = Session.getDefaultInstance(properties);
        } else {
            properties.setProperty("mail.smtp.auth", "true");
            session = Session.getDefaultInstance(properties, 
                    new Authenticator() 
                    {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication()
                        {
                            // Credentials are read when the server asks for them. A missing user
                            // falls back to the sender address, and a missing password becomes an
                            // empty string.
                            String user = iaCS.getConfig().MAIL_AUTHENTICATION_USER;
                            String password = iaCS.getConfig().MAIL_AUTHENTICATION_PASSWORD;

                            if (user == null) {
                                user = iaCS.getConfig().MAIL_FROM_ADDRESS;
                            }

                            if (password == null) {
                                password = "";
                            }
                            return new PasswordAuthentication(user, password);
                        }
                    });
        }
        Message message = new MimeMessage(session);
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        message.setSubject(subject);
        message.setText(text);
        message.setFrom(new InternetAddress(iaCS.getConfig().MAIL_FROM_ADDRESS));
        Transport.send(message);
    }
    
    /**
     * Separator and escape marker used by decodeValues to split a packed resource string.
     */
    private String FIELD_SEPARATOR = ";";
    private String ESCAPE_CHAR = "\\";
    
    /**
     * Splits a resource string on ';', where a token ending in a backslash loses that backslash
     * and is joined to the next token with ';' restored. Example: a\;b;c gives "a;b" and "c".
     * StringTokenizer skips empty tokens, so a;;b gives "a" and "b", and null gives an empty list.
     */
    private List<String> decodeValues(String string)
    {
        List<String> values = new ArrayList<String>();
        if (string != null) {
            String escapedValue = "";
            
            StringTokenizer tokenizer = new StringTokenizer(string, FIELD_SEPARATOR);
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (token.endsWith(ESCAPE_CHAR)) {
                    // An escaped separator joins this token with the next one
                    escapedValue = escapedValue + token.substring(0, token.length() - ESCAPE_CHAR.length()) + FIELD_SEPARATOR;
                } else {
                    values.add(escapedValue + token);
                    escapedValue = "";
                }
            }
            
            // An escaped last token has no following token to join, so it is kept on its own: a\
            // gives "a;".
            if (!escapedValue.isEmpty()) {
                values.add(escapedValue);
            }
        }
        return values;
    }
}
