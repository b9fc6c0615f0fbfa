/*
 * Reads responses with IAClient set up from the requester's client configuration, as "ia" would
 * post them. Each response is built, given a status, signed with a chosen party's key,
 * Base64-encoded and returned as a mocked POST. The failure helper expects
 * containsAuthenticationToken to throw and returns the TokenException so its type and message can
 * be checked. The last test uses the program's own client configuration to show that a provider
 * chosen with setIaId on one thread is not changed by another thread.
 */
package eu.garrevel.identityaggregator.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.commons.Conditions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AuthnStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationDataBuilder;

/**
 * IAClient on the requester's side (example/requester/client-config.xml) reading responses that
 * the program ("ia") would post: the TokenException branches and the assertion time checks; and
 * the program's own client sending each request thread's request to the provider that thread chose.
 */
public class TokenCheckTest {

    /**
     * This one client is shared by every test except the last, which builds its own.
     */
    private static IAClient client;

    @BeforeClass
    public static void startClient() throws Exception {
        SAMLUtil.startLibrary();
        client = new IAClient("example/requester/client-config.xml");
    }

    /** An authentication assertion for alice whose Conditions and confirmation end at the given times. */
    private static Assertion authentication(DateTime conditionsEnd, DateTime confirmationEnd) {
        Assertion assertion = SAMLUtil.createAttrAssertion("alice", new ArrayList<SAMLAttribute>());
        // The attribute statements are cleared so the assertion carries only the authentication
        // statement added below.
        assertion.getAttributeStatements().clear();
        assertion.setIssuer(new IssuerBuilder().buildObject());
        assertion.getIssuer().setValue("ia");
        AuthnStatement statement = new AuthnStatementBuilder().buildObject();
        statement.setAuthnInstant(new DateTime());
        assertion.getAuthnStatements().add(statement);
        assertion.setConditions(new ConditionsBuilder().buildObject());
        // The two end times are set separately, so each test can expire just one of them.
        assertion.getConditions().setNotOnOrAfter(conditionsEnd);
        SubjectConfirmation confirmation = new SubjectConfirmationBuilder().buildObject();
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        confirmation.setSubjectConfirmationData(new SubjectConfirmationDataBuilder().buildObject());
        confirmation.getSubjectConfirmationData().setNotOnOrAfter(confirmationEnd);
        assertion.getSubject().getSubjectConfirmations().add(confirmation);
        return assertion;
    }

    /** The HTTP request that posts the response, signed with the given party's key; a null message leaves out the StatusMessage. */
    private static HttpServletRequest post(String status, String message, String signer, Assertion... assertions) throws Exception {
        Response response = SAMLUtil.createResponse("ia", "_request", "http://localhost:8080/requester/", Arrays.asList(assertions));
        // This overrides the status code value that createResponse set.
        response.getStatus().getStatusCode().setValue(status);
        if (message == null) {
            response.getStatus().setStatusMessage(null);
        } else {
            response.getStatus().getStatusMessage().setMessage(message);
        }
        // Signing comes after every change to the status, so the signature covers the final XML.
        // Signing with any key but ia's is what produces InvalidSignature.
        SAMLUtil.signXML(response, "example/keys/" + signer + ".p12", "changeit", signer, "changeit");
        return post(Base64.getEncoder().encodeToString(SAMLUtil.SAMLtoString(response).getBytes("UTF-8")));
    }

    private static HttpServletRequest post(String samlResponse) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("POST");
        when(request.getParameter("SAMLResponse")).thenReturn(samlResponse);
        // The request URL is the same as the response's destination.
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080/requester/"));
        return request;
    }

    private static TokenException failure(HttpServletRequest request) {
        try {
            client.containsAuthenticationToken(request);
            // fail throws AssertionError, which this catch does not take, so a missing
            // TokenException fails the test. The return null below is there only because the
            // compiler does not know fail never returns.
            fail("TokenException expected");
        } catch (TokenException ex) {
            return ex;
        }
        return null;
    }

    @Test
    public void authenticationTokenWithinItsTimesIsRead() throws Exception {
        DateTime later = new DateTime().plusMinutes(5);
        HttpServletRequest request = post(StatusCode.SUCCESS_URI, "status message", "ia", authentication(later, later));
        assertTrue(client.containsAuthenticationToken(request));
        assertEquals("alice", client.getAuthenticationToken(request).getSubjectId());
        // processResponse is called on the same request again and gives the InResponseTo set in
        // post, "_request".
        assertEquals("_request", client.processResponse(request).getInResponseTo());
    }

    @Test
    public void responsesThatAreNotSuccessfulSignedOrWellFormedThrow() throws Exception {
        DateTime later = new DateTime().plusMinutes(5);
        // This response carries no assertion. Its AUTHN_FAILED status alone gives
        // AuthenticationFailed, with the status message as the exception's message.
        TokenException failed = failure(post(StatusCode.AUTHN_FAILED_URI, "status message", "ia"));
        assertEquals(TokenException.Type.AuthenticationFailed, failed.getType());
        assertEquals("status message", failed.getMessage());
        // without a StatusMessage the type's description is the message
        failed = failure(post(StatusCode.AUTHN_FAILED_URI, null, "ia"));
        assertEquals(TokenException.Type.AuthenticationFailed, failed.getType());
        assertEquals(TokenException.Type.AuthenticationFailed.getDescription(), failed.getMessage());
        assertEquals(TokenException.Type.InvalidSignature,
                failure(post(StatusCode.SUCCESS_URI, "status message", "requester", authentication(later, later))).getType());
        assertEquals(TokenException.Type.MalformedResponse,
                failure(post(Base64.getEncoder().encodeToString("<no/>".getBytes()))).getType());
    }

    @Test
    public void expiredConditionsOrConfirmationThrowInvalidConditions() throws Exception {
        DateTime later = new DateTime().plusMinutes(5);
        DateTime earlier = new DateTime().minusMinutes(5);
        assertEquals(TokenException.Type.InvalidConditions,
                failure(post(StatusCode.SUCCESS_URI, "status message", "ia", authentication(earlier, later))).getType());
        assertEquals(TokenException.Type.InvalidConditions,
                failure(post(StatusCode.SUCCESS_URI, "status message", "ia", authentication(later, earlier))).getType());
    }

    @Test
    public void providerChosenByOneRequestThreadIsNotTakenByAnother() throws Exception {
        IAClient shared = new IAClient("example/ia/client-config.xml");
        // The main thread chooses idp-b. The other thread then chooses idp-a and finishes (join)
        // before the main thread sends its request.
        shared.setIaId("idp-b");
        Thread other = new Thread(() -> shared.setIaId("idp-a"));
        other.start();
        other.join();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only write(int) is overridden, so every byte the client writes goes into the page
        // buffer.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            @Override
            public void write(int b) {
                page.write(b);
            }
        });
        // The casts pick the overload that takes a String and a Conditions, passing null for both.
        RequestResult result = shared.requestAuthenticationToken(mock(HttpServletRequest.class), response, (String) null, (Conditions) null);
        assertEquals(RequestResult.Status.REDIRECTED, result.getStatus());
        // the form posts to idp-b's URL (encoded in the page; the Base64 request holds no "-")
        assertTrue(page.toString("UTF-8").contains("idp-b"));
    }
}
