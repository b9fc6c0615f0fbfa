/*
 * Example requesting service: one page that asks the Identity Aggregator, through the project's
 * IAClient, for authentication, attributes and authorization, and shows what each IAClient call
 * returned for the response that comes back.
 */
package example;

import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.client.ResponseStruct;
import eu.garrevel.identityaggregator.client.TokenException;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Conditions;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;

public class ExampleRequester extends HttpServlet {

    private final String clientConfig;
    private final String encryptionCert;
    private IAClient client;

    public ExampleRequester(String clientConfig, String encryptionCert) {
        this.clientConfig = clientConfig;
        this.encryptionCert = encryptionCert;
    }

    @Override
    public void init() throws ServletException {
        try {
            client = new IAClient(clientConfig);
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>Example requester</h1>"
                + "<form method='post'><input type='hidden' name='job' value='authn'/>Authenticate at "
                + "<select name='origin'><option value=''>(ask the WAYF)</option><option>domain-a</option><option>domain-b</option></select>"
                + " <label><input type='checkbox' name='conditions' value='1'/>with conditions</label> <input type='submit' value='Authenticate'/></form>"
                + "<form method='post'><input type='hidden' name='job' value='attributes'/>Attributes of <input name='subject' value='alice'/>"
                + " <input name='names' value='mail,phone'/> <label><input type='checkbox' name='encrypt' value='1'/>with my encryption certificate</label>"
                + " <input type='submit' value='Request attributes'/></form>"
                + "<form method='post'><input type='hidden' name='job' value='authz'/>May <input name='subject' value='alice'/>"
                + " <input name='action' value='read'/> <input name='resource' value='/reports'/> <input type='submit' value='Ask'/></form>"
                + "</body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (client.containsResponse(request)) {
            showResponse(request, response);
            return;
        }
        String job = request.getParameter("job");
        if ("authn".equals(job)) {
            Conditions conditions = null;
            String origin = request.getParameter("origin");
            if (request.getParameter("conditions") != null || (origin != null && !origin.isEmpty())) {
                conditions = new Conditions();
                if (request.getParameter("conditions") != null) {
                    conditions.setNotOnOrAfter(new DateTime().plusMinutes(10));
                    conditions.setAudiencieRestriction(Arrays.asList("requester"));
                }
                if (origin != null && !origin.isEmpty()) {
                    conditions.setTargetDomain(origin);
                }
            }
            client.requestAuthenticationToken(request, response, conditions);
        } else if ("attributes".equals(job)) {
            List<String> names = Arrays.asList(request.getParameter("names").split("\\s*,\\s*"));
            if (request.getParameter("encrypt") != null) {
                List<Attribute> attributes = new ArrayList<Attribute>();
                for (String name : names) {
                    attributes.add(new Attribute(name));
                }
                client.requestAttributeAssertion(request, response, request.getParameter("subject"), attributes,
                        new File(encryptionCert));
            } else {
                client.requestAttributes(request, response, request.getParameter("subject"), names);
            }
        } else if ("authz".equals(job)) {
            client.requestAuthorizationToken(request, response, request.getParameter("subject"),
                    request.getParameter("action"), request.getParameter("resource"));
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown job");
        }
    }

    private void showResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body><h1>Response</h1><pre>");
        try {
            ResponseStruct responseStruct = client.processResponse(request);
            out.println("in response to: " + responseStruct.getInResponseTo());
            out.println("authentication token: " + client.containsAuthenticationToken(request));
            out.println("attributes: " + client.containsAttributes(request));
            out.println("authorization token: " + client.containsAuthorizationToken(request));
            for (Token token : responseStruct.getTokens()) {
                out.println("token " + token.getClass().getSimpleName() + " subject=" + client.getSubjectId(token)
                        + " valid=" + client.validateToken(request, token));
            }
            AuthenticationToken authenticationToken = client.getAuthenticationToken(request);
            if (authenticationToken != null) {
                out.println("authenticated subject: " + authenticationToken.getSubjectId());
                Conditions conditions = authenticationToken.getConditions();
                out.println("conditions: NotBefore=" + conditions.getNotBefore() + " NotOnOrAfter="
                        + conditions.getNotOnOrAfter() + " audiences=" + conditions.getAudiencieRestriction());
            }
            List<Attribute> attributes = client.getAttributes(request);
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    out.println("attribute " + attribute.getId() + " = " + attribute.getValue());
                }
            }
            AuthorizationToken authorizationToken = client.getAuthorizationToken(request);
            if (authorizationToken != null) {
                out.println("authorization: " + authorizationToken.getAssertion().getAuthzDecisionStatements().get(0)
                        .getDecision() + " to " + authorizationToken.getAction() + " " + authorizationToken.getResource());
            }
        } catch (TokenException ex) {
            out.println("TokenException " + ex.getType() + ": " + ex.getMessage());
        }
        out.println("</pre><a href='./'>back</a></body></html>");
    }
}
