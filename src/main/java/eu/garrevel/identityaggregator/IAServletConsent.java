/*
 * Handles the form a user submits to allow or refuse the release of attributes. init builds the
 * request processor and the client, then an AttributeRequestProcessor wired from the processor's
 * own components. For each request, the servlet takes the pending request message, request URL and
 * per-destination attribute map out of the session. It then either forwards only the attributes
 * the user ticked to requestAttributes, or sends a SAML error response to the requester. The
 * request's audit state is cleared on every path.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.commons.Attribute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;

public class IAServletConsent extends HttpServlet {

    /**
     * Set in init and shared by all requests; init reads this field again when auditing its own
     * failure, if it was set.
     */
    protected IARequestProcessor iaServer;
    protected IAClient iaClient;
    protected AttributeRequestProcessor attributeRequestProcessor;

    @Override
    public void init() throws ServletException {
        // One transaction covers the whole start-up, so a failure is audited under it.
        Transaction initializationTransaction = new Transaction();
        try{
            iaServer = new IARequestProcessor(getConfigFilePath(), initializationTransaction);
            iaClient = new IAClient(getClientConfigFilePath());
            // Reuses the authorization, discovery, translator and config objects from iaServer, so
            // iaServer must be built first.
            attributeRequestProcessor = new AttributeRequestProcessor(iaClient, iaServer.getAuthzProvider(), iaServer.getDiscovery(), iaServer.getAttributeTranslator(), iaServer.getID_Translator(), iaServer.getConfig());
        } catch (Exception ex) {
            ex.printStackTrace();
            if (iaServer != null)
                iaServer.getAudit().audit(Audit.Level.ERROR, initializationTransaction, Audit.AppLogEventId.IA_INITIALIZATION_ERROR, ex);
            // Not put in service with null components.
            throw new ServletException(ex);
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Audit audit = iaServer.getAudit();
        audit.initRequest(request);
        // Read after initRequest, so it is the transaction registered for this request.
        Transaction transaction = audit.getRequestTransaction(request);
        HttpSession session = request.getSession();
        RequestMessage requestMessage = (RequestMessage) session.getAttribute("RequestMessage");
        // Each session value is removed right after it is read, so the consent state serves a
        // single submission.
        session.removeAttribute("RequestMessage");
        String requestURL = (String) session.getAttribute("RequestURL");
        session.removeAttribute("RequestURL");
        Map<Destination, List<Attribute>> providersMap = (Map<Destination, List<Attribute>>) session.getAttribute("ProvidersMap");
        session.removeAttribute("ProvidersMap");
        // Ids of the attributes ticked on the form; null when none was ticked.
        String[] released = request.getParameterValues("released");
        try{
            // Both a decision of "authorize" and at least one ticked id are needed. Otherwise the
            // request is treated as refused. A missing decision parameter makes equals throw, and
            // the catch handles that as a server error.
            if ((request.getParameter("approvalDecission").equals("authorize")) && (released != null) && (released.length > 0)){
                //Uste no ha negado
                Map<Destination, List<Attribute>> approvedProvidersMap = new HashMap<Destination, List<Attribute>>();
                List<String> approvedAttributes = new ArrayList<String>();
                approvedAttributes.addAll(Arrays.asList(released));
                // Keeps each destination's attributes whose id was approved. For example,
                // {A:[email,name], B:[name]} with released ["name"] gives {A:[name], B:[name]}. A
                // destination left with no approved attribute is not put in the map.
                for (Map.Entry<Destination, List<Attribute>> entry : providersMap.entrySet()) {
                    Destination destination = entry.getKey();
                    for (Attribute attribute : entry.getValue()) {
                        if (approvedAttributes.contains(attribute.getId())){
                            List<Attribute> destinationAttributes = approvedProvidersMap.get(destination);
                            if (destinationAttributes == null){
                                destinationAttributes = new ArrayList<Attribute>();
                                approvedProvidersMap.put(destination, destinationAttributes);
                            }
                            // Skips an attribute already added for this destination, as judged by
                            // Attribute.equals.
                            if (!destinationAttributes.contains(attribute))
                                destinationAttributes.add(attribute);
                        }
                    }
                }
                attributeRequestProcessor.requestAttributes(requestMessage, response, approvedProvidersMap, requestURL, transaction);
            } else {  //User decission
                audit.audit(Audit.Level.TRACE, transaction, Audit.AppLogEventId.UNAUTHORIZED_REQUEST, "Attribute request not authorized by user consent.");
                Response samlResponse = sendErrorBack(requestMessage,  response, StatusCode.REQUEST_DENIED_URI  , "Attribute release not authorized by user.", transaction);
                // sendErrorBack returns null when sending failed, and in that case nothing is
                // logged as sent.
                if (samlResponse != null)
                    audit.audit_ATTR_RESP_SENT(Audit.Level.ERROR, transaction, samlResponse.getID(), requestMessage.getIssuer(), samlResponse.getInResponseTo());
            }
        } catch (Exception ex) {
            audit.audit(Audit.Level.ERROR, transaction, Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, ex);
            Response samlResponse = sendErrorBack(requestMessage,  response, StatusCode.RESPONDER_URI  , "Internal server error processing user consent.", transaction);
            if (samlResponse != null)
                audit.audit_ATTR_RESP_SENT(Audit.Level.ERROR, transaction, samlResponse.getID(), requestMessage.getIssuer(), samlResponse.getInResponseTo());
            // The finally block still clears the audit state after this return.
            return;
        } finally {
            audit.clearRequest(request);
        }
    }

    protected Response sendErrorBack(RequestMessage requestMessage,  HttpServletResponse response, String statusCode, String statusDetail, Transaction transaction){
        try {
            // Addresses the reply with the original request's id, issuer and consumer service URL.
            // Any failure is audited and turned into a null return.
            return iaClient.sendResponse(requestMessage.getId(), null, response, statusCode, statusDetail, requestMessage.getIssuer(), requestMessage.getConsumerServiceURL());
        } catch (Exception ex) {
            iaServer.getAudit().audit(Audit.Level.ERROR, transaction, Audit.AppLogEventId.RESPONSE_GENERATION_ERROR, ex);
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

    protected String getConfigFilePath() {
        return readFile("/WEB-INF/configFilePath.txt").trim();
    }

    protected String getClientConfigFilePath() {
        // The client configuration path comes from its own resource, read and trimmed the same way
        // as the server's.
        return readFile("/WEB-INF/clientConfigFilePath.txt").trim();
    }

    private String readFile (String file){
        ByteArrayInputStream stream = null;
        try {
            URL url = this.getServletContext().getResource(file);
            stream = (ByteArrayInputStream)url.getContent();
            // Because the content is a byte-array stream, available() gives the full remaining
            // size, so one read takes the whole resource, decoded with the platform default
            // charset.
            int length = stream.available();
            byte buff[] = new byte[length];
            stream.read(buff);
            return new String(buff);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
