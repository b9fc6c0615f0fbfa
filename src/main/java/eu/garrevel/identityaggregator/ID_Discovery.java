/*
 * Picks the provider that should receive an authentication, attribute or authorization request, or
 * lets the user pick one on a "Where Are You From" (WAYF) page. discoverProviderURL checks four
 * sources in a fixed order and the first non-null Destination wins: the SAML message, an "Origin"
 * HTTP parameter, an "origin" session attribute, then a configured default provider id. An origin
 * id is turned into a route provider id through config.WAYF_route, and that id into a URL through
 * config.Providers. For attribute requests with no known origin, an IAConnector built on first use
 * supplies each attribute's domain, and attributes are grouped per destination. showWAYF either
 * redirects to an external WAYF URL or writes an HTML page that POSTs the encoded SAML request to
 * it.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.Provider;
import eu.garrevel.identityaggregator.connector.IAConnector;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.SubjectQuery;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;

public class ID_Discovery {
    
    
    /**
     * Supplies every table used here: WAYF_route, Providers, the WAYF destination lists, the
     * default provider ids and the connector settings.
     */
    private IdentityAggregator_Config config;
    private Audit audit;
    /**
     * Created lazily by getIAConnector and reused for later calls on this instance; if creation
     * fails it stays null, so the next call tries again.
     */
    private IAConnector iaConnector = null;
    
    /**
     * The audit logger is named after this class, so its entries can be told apart from those of
     * ID_Translator.
     */
    ID_Discovery(IdentityAggregator_Config config) {
        this.config = config;
        this.audit = new Audit(ID_Discovery.class.getName());
    }
    
    /**
     * A missing URL is reported as an IOException, the same checked type showWAYF already declares
     * for a failed redirect.
     */
    private String getWAYF() throws IOException {
        if(config.WAYF_URL != null)
            return config.WAYF_URL;
        
        throw new IOException("No WAYF Service configurated");
        
    }
    
    /**
     * USE_INTERNAL_WAYF chooses between rendering the page in this process and redirecting the
     * browser to config.WAYF_URL.
     */
    public void showWAYF(HttpServletRequest request, HttpServletResponse response, RequestMessage requestMessage) throws IOException {
        if(config.USE_INTERNAL_WAYF) {
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO, "Showing internal WAYF");
            InternalWAYF(request, response, requestMessage);
        }else {
            String url = getWAYF();
            response.sendRedirect(url);
        }
    }
    
    /**
     * Encodes a value as HTML numeric entities so it can be placed both inside a
     * JavaScript string literal and inside the HTML attribute written by the page script.
     */
    private static String escapeForScript(String value) {
        // Null becomes an empty string, so the page never posts the text "null".
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes, angle brackets, ampersand, backslash and line breaks become numeric
            // entities, e.g. a<b"c becomes a&#60;b&#34;c, so the value cannot end the
            // double-quoted JavaScript literal or the single-quoted attribute written by the page
            // script.
            if (c == '&' || c == '<' || c == '>' || c == '"' || c == '\'' || c == '\\' || c == '\n' || c == '\r') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Writes a self-contained page whose button sends the chosen origin id to config.WAYF_URL,
     * together with the relay state, the Base64 SAML request and its destination.
     */
    private void InternalWAYF(HttpServletRequest request, HttpServletResponse response, RequestMessage requestMessage) throws IOException {
        
        // Non-SAML messages keep these empty strings, so their page posts an empty SAMLRequest and
        // destination.
        String encodedMessage = "";
        String destination = "";
        if (requestMessage instanceof SAMLRequestMessage) {
            audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.WAYF_INFO, "Encoding SAMLmessage to Base64...");
            // Serialises the DOM held by the SAML request object, then encodes its UTF-8 bytes as
            // Base64 without line breaks so the whole value fits on one line inside a JavaScript
            // string literal.
            String messageXML = XMLHelper.nodeToString(((SAMLRequestMessage) requestMessage).getSamlRequest().getDOM());
            encodedMessage = Base64.encodeBytes(messageXML.getBytes("UTF-8"), Base64.DONT_BREAK_LINES);
            audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.WAYF_INFO, "Done.");
            destination = ((SAMLRequestMessage) requestMessage).getSamlRequest().getDestination();
        }
        
        // The service name picks the list of choices. Issuers listed in
        // WAYF_internalRelyingParties get the outgoing list and all others the incoming one; e.g.
        // an attribute request from an internal relying party shows
        // WAYF_outgoingDestinations.get("Attributes").
        String requestedService = getRequestedService(requestMessage);
        List<WAYFDestination> wayfDestinations;
        if (config.WAYF_internalRelyingParties.contains(requestMessage.getIssuer())) {
            wayfDestinations = config.WAYF_outgoingDestinations.get(requestedService);
        } else {
            wayfDestinations = config.WAYF_incomingDestinations.get(requestedService);
        }

        audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.WAYF_INFO, "Showing WAYF web page to user...");

        // The charset is set before getWriter is called because the servlet API fixes the writer's
        // encoding at that point.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        
        try {
            out.println("<html>");
            out.println("<head>");
            out.println("<script type=\"text/javascript\">");
            // The generated function points the top window at the url and writes a hidden form
            // holding each key/value pair into the document, then submits it. The closing tag is
            // split as "</sc"+"ript>" so the browser does not end the outer script block early.
            out.println("function openWindowWithPost(url,name,keys,values)");
            out.println("{");
            out.println("window.open(url,'_top');");
            out.println("var html = \"\";");
            out.println("html += \"<html><head></head><body><form id='formid' method='post' action='\" + url +\"'>\";");
            out.println("if (keys && values && (keys.length == values.length))");
            out.println("for (var i=0; i < keys.length; i++)");
            out.println("html += \"<input type='hidden' name='\" + keys[i] + \"' value='\" + values[i] + \"'/>\";");
            out.println("html += \"</form><script type='text/javascript'>document.getElementById(\\\"formid\\\").submit()</sc\"+\"ript></body></html>\";");
            out.println("window.document.write(html);");
            out.println("return window;");
            out.println("}"); 
            out.println("function clickButton(origin)");
            out.println("{");
            // Keys and values pair up by position. Only the origin comes from the user's choice,
            // and the other three values are fixed when the page is built.
            out.println("keys=new Array(\"origin\",\"RelayState\",\"SAMLRequest\",\"destination\");");
            out.println("values=new Array(origin,\"" + escapeForScript(requestMessage.getConsumerServiceURL()) + 
                    "\",\"" + encodedMessage + "\",\"" + escapeForScript(destination) + "\");");
            out.println("openWindowWithPost('" + config.WAYF_URL + "','',keys,values);");
            out.println("}");
            out.println("</script>");
            out.println("<title>WAYF</title>");
            out.println("</head>");
            out.println("<body>");
            out.println("<p>Type Where Are You From</p>");
            out.println("<form action=\"../\" >");
            out.println("<select id=\"myOrigin\">");
            // Each option's value is a destination id, which is posted as "origin" and can later
            // be resolved through WAYF_route.
            for (Iterator<WAYFDestination> it = wayfDestinations.iterator(); it.hasNext(); ) {
                WAYFDestination wayfDestination = it.next();
                out.println("<option value=\"" + wayfDestination.getId() + "\">" + wayfDestination.getName() + "</option>");
            }
            out.println("</select>");
            out.println("<input type=\"button\" value=\"Go there\"");
            // The button passes the value of the selected option to clickButton.
            out.println("onClick=\"ob=this.form.myOrigin;clickButton(ob.options[ob.selectedIndex].value)\"");
            out.println("/>");             
            out.println("</form>");
            out.println("</body>");
            out.println("</html>");
        } finally {
            out.close();
        }
    }
    
    /**
     * Search for the authentication provider URL.
     * Firstly, searches whether the user origin is specified in the request message.
     * Otherwise, check if the origin is specified in the HttpParameters.
     * Otherwise, check if the user has previously selected his origin in the HttpSession.
     * Otherwise, check if the origin is configured by default.
     * Otherwise, returns null.
     * @param request
     * @param requestMessage
     * @return user origin
     */
    public Destination discoverAuthnProviderURL(HttpServletRequest request, RequestMessage requestMessage) {
        // GARREVEL_AUTHP_URL is used as a fallback provider id, and its URL is looked up in
        // config.Providers.
        return discoverProviderURL(request, requestMessage, config.GARREVEL_AUTHP_URL);
    }
    
    /**
     * Search for the attribute providers.
     * Firstly, searches whether the user origin is specified in the request message.
     * Otherwise, check if the origin is specified in the HttpParameters.
     * Otherwise, check if the user has previously selected his origin in the HttpSession.
     * Otherwise, check if the origin is configured by default.
     * Otherwise, resolves the domain of each requested attribute.
     * @param request
     * @param requestMessage
     * @return requested attributes grouped by destination
     */
    public Map<Destination, List<Attribute>> discoverAttrProviderURL(
            HttpServletRequest request, RequestMessage requestMessage) {
        // Example: requested attributes a, b and c with domains d1, d1 and none give
        // {Destination(d1): [a, b]}. An attribute whose domain is null is left out of the result.
        Map<Destination, List<Attribute>> providers = new HashMap<>();
        Destination destination = discoverProviderURL(request, requestMessage, config.GARREVEL_ATTRP_URL);
        //If the origin is known, all requested attributes go to that single destination.
        if (destination != null) {
            providers.put(destination, requestMessage.getRequestedAttributes());
        } else {
            // Caches one Destination per domain id, so getDestinationFromId and its audit entry
            // run once for each domain rather than once for each attribute.
            Map<String,Destination> domainDestinations = new HashMap<>();
            for(Iterator<Attribute> it = requestMessage.getRequestedAttributes().iterator(); it.hasNext();) {
                Attribute attribute = it.next();
                String domainId = getDomain(request, attribute.getId(), requestMessage.getSubjectId());
                if(domainId != null) {
                    if(!domainDestinations.containsKey(domainId)) {
                        // A domain that is missing from WAYF_route gives null here. Its attributes
                        // then collect under the null key, which HashMap allows.
                        destination = getDestinationFromId(request, domainId);
                        domainDestinations.put(domainId, destination);
                    }
                    destination = domainDestinations.get(domainId);
                    if(!providers.containsKey(destination)) {
                        providers.put(destination, new ArrayList<Attribute>());
                    }
                    providers.get(destination).add(attribute);
                }
            }
        }
        return providers;
    }
    
    /**
     * Search for the authorization provider URL.
     * Firstly, searches whether the user origin is specified in the request message.
     * Otherwise, check if the origin is specified in the HttpParameters.
     * Otherwise, check if the user has previously selected his origin in the HttpSession.
     * Otherwise, check if the origin is configured by default.
     * Otherwise, returns null.
     * @param request
     * @param requestMessage
     * @return user origin
     */
    public Destination discoverAuthzProviderURL(HttpServletRequest request, RequestMessage requestMessage) {
        // GARREVEL_AUTHZ_URL is used as the fallback provider id in the same way.
        return discoverProviderURL(request, requestMessage, config.GARREVEL_AUTHZ_URL);
    }
    
    /**
     * Search for the authentication/attribute/authorization provider URL.
     * Firstly, searches whether the user origin is specified in the request message.
     * Otherwise, check if the origin is specified in the HttpParameters.
     * Otherwise, check if the user has previously selected his origin in the HttpSession.
     * Otherwise, check if the origin is configured by default.
     * Otherwise, returns null.
     * @param request
     * @param requestMessage
     * @param defaultProvider
     * @return provider URL
     */
    private Destination discoverProviderURL(HttpServletRequest request, 
            RequestMessage requestMessage, String defaultProvider) {

        // The order sets precedence: an origin in the message overrides the HTTP parameter, which
        // overrides the session, which overrides the default.
        audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Checking if user origin is specified in the request message...");
        Destination destination = searchOriginInRequestMessage(request, requestMessage);
        if (destination != null) {
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Origin found: "+destination.getProviderId());
            return destination;
        }
        audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Checking if origin is specified in the HTTP parameters...");
        destination = searchOriginInRequestParameters(request, requestMessage);
        if (destination != null) {
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Origin found: "+destination.getProviderId());
            return destination;
        }
        audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Checking if the user has previously selected his/her origin...");
        destination = searchOriginInSession(request, requestMessage);
        if (destination != null) {
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Origin found: "+destination.getProviderId());
            return destination;
        }

        audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Checking if user origin is configured by default...");
        // A default Destination has no domain, and its URL is null when the id is not in
        // config.Providers.
        if (defaultProvider != null) {
            audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DISCOVERY_INFO ,"Origin found: "+defaultProvider);
            destination = new Destination();
            destination.setProviderId(defaultProvider);
            destination.setUrl(getProviderURL(request, defaultProvider));
            destination.setDomain(null);
            return destination;
        }

        audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.USER_ORIGIN_NOT_FOUND ,"User origin has not been found");
        
        return null;
    }
    
    /**
     * The returned names are the keys of the WAYF destination maps and the entries checked in
     * WAYFDestination.getServices(). Any other type throws, which the parameter and session
     * searches turn into null while InternalWAYF lets it propagate.
     */
    private String getRequestedService(RequestMessage requestMessage) {
        RequestType requestType = requestMessage.getType();
        String requestedService = null;
        if (requestType.equals(RequestType.AUTHENTICATION)) {
            requestedService = "Authentication";
        } else if (requestType.equals(RequestType.AUTHORIZATION)) {
            requestedService = "Authorization";
        } else if (requestType.equals(RequestType.ATTRIBUTE)) {
            requestedService = "Attributes";
        } else
            throw new IllegalArgumentException("Invalid request type: " + requestType);
        
        return requestedService;
    }

    /**
     * Builds a Destination whose domain is the WAYF id, whose provider id is that id's route, and
     * whose URL is the route's entry in Providers. An id missing from WAYF_route is logged and
     * gives null.
     */
    private Destination getDestinationFromId(HttpServletRequest request, 
            String destinationId) {
        
        if (!config.WAYF_route.containsKey(destinationId)) {
            audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.DESTINATION_NOT_FOUND ,"Destination not found in WAYF config: " + destinationId);
            return null;
        }
        
        Destination destination = new Destination();
        destination.setDomain(destinationId);
        destination.setProviderId(getRoute(destinationId));
        destination.setUrl(getProviderURL(request, destination.getProviderId()));
        
        return destination;
    }
    
    /**
     * Searches Origin inside the HttpSession
     * @param request
     * @return Origin
     */
    private Destination searchOriginInSession(HttpServletRequest request, RequestMessage requestMessage) {
        try {
            // getSession() with no argument creates a session when none exists.
            HttpSession session = request.getSession();
            if (session == null)
                return null;

            String origin = (String) session.getAttribute("origin");
            if (origin == null)
                return null;
            
            String requestedService = getRequestedService(requestMessage);
            
            // The origin must be listed in WAYF_route and must offer the requested service. An
            // unlisted origin makes get return null, and the resulting exception is caught below,
            // giving the same null as a non-match.
            if (!config.WAYF_route.get(origin).getServices().contains(requestedService))
                return null;            

            return getDestinationFromId(request, origin);
        } catch (Throwable ex) {
            return null;
        }
    }
    
    /**
     * Searches Origin inside the HttpParameters
     * @param request
     * @return Origin
     */
    private Destination searchOriginInRequestParameters(HttpServletRequest request, RequestMessage requestMessage) {
        String origin;
        try {
            // The parameter is named "Origin" with a capital letter, while the session attribute
            // is "origin".
            origin = request.getParameter("Origin");
            if (origin == null) {
                return null;
            }
            
            String requestedService = getRequestedService(requestMessage);

            if (config.WAYF_route.get(origin).getServices().contains(requestedService)) {
                return getDestinationFromId(request, origin);
            } else {
                return null;
            }
        } catch (Throwable ex) {
            return null;
        }
    }
    
    /**
     * Searches Origin inside the request message
     * @param request
     * @return Origin
     */
    private Destination searchOriginInRequestMessage(HttpServletRequest request, RequestMessage requestMessage) {
        
        String destinationId = null;
        // Only SAML messages can carry an origin. An AuthnRequest uses the provider ID of the
        // first IDPEntry in its Scoping IDPList; AttributeQuery and AuthzDecisionQuery use the
        // NameQualifier of the subject's NameID.
        if (requestMessage instanceof SAMLRequestMessage) {
            RequestAbstractType samlRequest = ((SAMLRequestMessage)requestMessage).getSamlRequest();
            String type = samlRequest.getElementQName().getLocalPart();
            try {
                if (type.equals("AuthnRequest")) {
                    AuthnRequest authnRequest = (AuthnRequest) samlRequest;
                    destinationId = authnRequest.getScoping().getIDPList().getIDPEntrys().get(0).getProviderID();
                } else if (type.equals("AttributeQuery") || type.equals("AuthzDecisionQuery")) {
                    SubjectQuery subjectQuery = (SubjectQuery) samlRequest;
                    destinationId = subjectQuery.getSubject().getNameID().getNameQualifier();
                }
            } catch (Exception ex){
                audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.DESTINATION_NOT_FOUND ,"No destination info found in the SAML message");
            }
        }
        if (destinationId != null) {
            // Unlike the parameter and session paths, there is no service check here; the id only
            // has to be present in WAYF_route.
            return getDestinationFromId(request, destinationId);
        }
        return null;
    }

    /**
     * 
     * @param request HTTP request.
     * @param providerId Provider logical identifier
     * @return provider URL 
     */
    public String getProviderURL(HttpServletRequest request, String providerId) {
        audit.audit(Audit.Level.DEBUG,request,Audit.AppLogEventId.DISCOVERY_INFO,"Searching URL for id:"+providerId);

        // Returns null for an unknown provider id, and the callers store that null as the
        // Destination URL.
        if (config.Providers.containsKey(providerId)) {
            Provider provider = config.Providers.get(providerId);
            audit.audit(Audit.Level.DEBUG,request,Audit.AppLogEventId.DISCOVERY_INFO,"URL found:"+provider.getUrl());
            return provider.getUrl();
        }
        
        return null;
    }
    
    /**
     * 
     * @param request HTTP request.
     * @param subjectId Subject Identifier
     * @return e-mail address 
     */
    public String getNotificationEmailAddress(HttpServletRequest request, String subjectId) {
        // Delegates to the connector, which is created first if this is its first use.
        return getIAConnector(request).getNotificationEmailAddress(subjectId);
    }
    
    /**
     * Callers check that destinationId is in WAYF_route before calling, so the lookup finds an
     * entry.
     */
    private String getRoute(String destinationId) {
        WAYFDestination wayfDestination = config.WAYF_route.get(destinationId);
        return wayfDestination.getRoute();
    }
    
    /**
     * A null domain makes discoverAttrProviderURL skip the attribute.
     */
    private String getDomain(HttpServletRequest request, String attributeId, String subjectId) {
        return getIAConnector(request).getDomain(attributeId, subjectId);
    }
    
    private IAConnector getIAConnector(HttpServletRequest request) {
        if (iaConnector == null) {
            try {
                // The class named by IACONNECTOR_IMPL_CLASS needs a public constructor that takes
                // one String, and it receives IACONNECTOR_CONFIG_FILE_PATH. Any failure is logged
                // and this method returns null.
                Class connectorClass = Class.forName(config.IACONNECTOR_IMPL_CLASS);
                Constructor connectorConstructor = connectorClass.getConstructor(String.class);
                iaConnector = (IAConnector) connectorConstructor.newInstance(config.IACONNECTOR_CONFIG_FILE_PATH);
            
            } catch (Exception ex) {
                audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.IA_CONNECTOR_INSTANTIATION_ERROR, ex);
            }
        }
        return iaConnector;
    }
}
