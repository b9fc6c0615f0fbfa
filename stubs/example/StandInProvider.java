/*
 * Stand-in identity, attribute and authorization provider (a sign-in service, kept plain). It takes
 * the Identity Aggregator's signed AuthnRequest, AttributeQuery or AuthzDecisionQuery over HTTP-POST,
 * authenticates a user from its users file (login form, or username and password parameters),
 * answers attributes from its attributes file ("user.attribute=value") and decisions from its rules
 * file ("subject action resource Effect"), and posts a signed Response back with the project's IAClient.
 */
package example;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.client.IAClient;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.core.Action;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.AuthzDecisionQuery;
import org.opensaml.saml2.core.AuthzDecisionStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.DecisionTypeEnumeration;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.XMLObject;

public class StandInProvider extends HttpServlet {

    private final String clientConfig;
    private final String domain;
    private final Properties users = new Properties();
    private final Properties attributes = new Properties();
    private final List<String[]> decisions = new ArrayList<String[]>();
    private IAClient client;
    private String id;

    public StandInProvider(String clientConfig, String usersFile, String attributesFile, String decisionsFile,
            String domain) throws IOException {
        this.clientConfig = clientConfig;
        this.domain = domain;
        users.load(new FileInputStream(usersFile));
        attributes.load(new FileInputStream(attributesFile));
        for (String line : Files.readAllLines(Paths.get(decisionsFile))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                decisions.add(line.trim().split("\\s+"));
            }
        }
    }

    @Override
    public void init() throws ServletException {
        try {
            client = new IAClient(clientConfig);
            Properties properties = new Properties();
            properties.loadFromXML(new FileInputStream(clientConfig));
            id = properties.getProperty("GARREVEL_CLIENT_ID");
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    /** Issuer, subject (with this provider's domain), bearer confirmation and a five minute validity. */
    private Assertion complete(Assertion assertion, RequestAbstractType samlRequest, String audienceId) {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(id);
        assertion.setIssuer(issuer);
        assertion.getSubject().getNameID().setNameQualifier(domain);
        DateTime now = new DateTime();
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setInResponseTo(samlRequest.getID());
        data.setNotOnOrAfter(now.plusMinutes(5));
        confirmation.setSubjectConfirmationData(data);
        assertion.getSubject().getSubjectConfirmations().add(confirmation);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(audienceId);
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);
        return assertion;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getParameter("SAMLRequest") == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "SAMLRequest expected");
            return;
        }
        try {
            RequestAbstractType samlRequest = (RequestAbstractType) SAMLUtil.decodeSAML(request, new HTTPPostDecoder());
            String requester = samlRequest.getIssuer().getValue();
            String consumerService = request.getParameter("RelayState");
            String origin = SAMLUtil.recoverOriginIssuer(samlRequest.getExtensions());
            String audience = origin != null ? origin : requester;
            List<Token> tokens = new ArrayList<Token>();
            String status = StatusCode.SUCCESS_URI;
            String message = null;
            if (samlRequest instanceof AuthnRequest) {
                if (consumerService == null) {
                    consumerService = ((AuthnRequest) samlRequest).getAssertionConsumerServiceURL();
                }
                String user = request.getParameter("username");
                if (user == null) {
                    showLogin(request, response);
                    return;
                }
                if (!request.getParameter("password").equals(users.getProperty(user))) {
                    status = StatusCode.AUTHN_FAILED_URI;
                    message = "Wrong user name or password.";
                } else {
                    Assertion assertion = SAMLUtil.createAttrAssertion(user, new ArrayList<SAMLAttribute>());
                    assertion.getAttributeStatements().clear();
                    AuthnStatement statement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
                    statement.setAuthnInstant(new DateTime());
                    AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
                    AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
                    classRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
                    context.setAuthnContextClassRef(classRef);
                    statement.setAuthnContext(context);
                    assertion.getAuthnStatements().add(statement);
                    tokens.add(new AuthenticationToken(complete(assertion, samlRequest, audience)));
                }
            } else if (samlRequest instanceof AttributeQuery) {
                AttributeQuery query = (AttributeQuery) samlRequest;
                String user = query.getSubject().getNameID().getValue();
                List<SAMLAttribute> found = new ArrayList<SAMLAttribute>();
                for (SAMLAttribute asked : SAMLUtil.getQueryAttributes(query)) {
                    String value = attributes.getProperty(user + "." + asked.getName());
                    if (value != null) {
                        found.add(new SAMLAttribute(asked.getName(), value));
                    }
                }
                if (found.isEmpty()) {
                    status = StatusCode.UNKNOWN_PRINCIPAL_URI;
                    message = "No such attributes for " + user + ".";
                } else {
                    tokens.add(new AttributeToken(complete(SAMLUtil.createAttrAssertion(user, found), samlRequest, audience)));
                }
            } else if (samlRequest instanceof AuthzDecisionQuery) {
                AuthzDecisionQuery query = (AuthzDecisionQuery) samlRequest;
                String user = query.getSubject().getNameID().getValue();
                String action = query.getActions().get(0).getAction();
                Assertion assertion = SAMLUtil.createAttrAssertion(user, new ArrayList<SAMLAttribute>());
                assertion.getAttributeStatements().clear();
                AuthzDecisionStatement statement = build(AuthzDecisionStatement.DEFAULT_ELEMENT_NAME);
                statement.setResource(query.getResource());
                statement.setDecision(decide(user, action, query.getResource()));
                Action samlAction = build(Action.DEFAULT_ELEMENT_NAME);
                samlAction.setAction(action);
                statement.getActions().add(samlAction);
                assertion.getAuthzDecisionStatements().add(statement);
                tokens.add(new AuthorizationToken(complete(assertion, samlRequest, audience)));
            }
            client.sendResponse(samlRequest.getID(), tokens, request, response, status, message, requester, consumerService);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private DecisionTypeEnumeration decide(String user, String action, String resource) {
        for (String[] rule : decisions) {
            if (rule.length == 4 && ("*".equals(rule[0]) || rule[0].equals(user))
                    && ("*".equals(rule[1]) || rule[1].equals(action)) && ("*".equals(rule[2]) || rule[2].equals(resource))) {
                return "Permit".equals(rule[3]) ? DecisionTypeEnumeration.PERMIT : DecisionTypeEnumeration.DENY;
            }
        }
        return DecisionTypeEnumeration.INDETERMINATE;
    }

    private void showLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        String relayState = request.getParameter("RelayState");
        response.getWriter().println("<html><body><h1>Sign in at " + id + "</h1>"
                + "<form method=\"post\" action=\"" + request.getRequestURI() + "\">"
                + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + request.getParameter("SAMLRequest") + "\"/>"
                + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState.replace("\"", "&quot;") + "\"/>")
                + "User <input name=\"username\"/> Password <input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }
}
