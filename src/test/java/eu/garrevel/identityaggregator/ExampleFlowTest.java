/*
 * Runs the example end to end. A local mail server and an embedded Tomcat serving src/main/webapp
 * are started once for the class. Each test drives a fresh Browser through the example requester,
 * the providers' sign-in, consent and WAYF pages, then checks the text of the final page. Some
 * tests set hold to stop the automatic form chain, so they can replay or alter a message before it
 * is sent. Received mail and the audit log file are read back to check notifications and
 * transaction ids, and the servlet init test needs no server at all.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import example.Start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs end to end as the README start runs them: the web application with the example
 * configuration (policy manager path, audit system on), the stand-in providers, the example
 * requester using IAClient, and a local mail server.
 */
public class ExampleFlowTest {

    private static GreenMail mail;
    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        mail = Start.startMail();
        tomcat = Start.startTomcat("src/main/webapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        mail.stop();
    }

    private static void assertShows(Browser browser, String... texts) {
        for (String text : texts) {
            // The failure message holds the browser's URL and whole page, to show where the flow
            // ended.
            assertTrue("expected \"" + text + "\" in " + browser, browser.page.contains(text));
        }
    }

    @Test
    public void authenticationAtTheChosenProviderComesBackAsAValidToken() throws Exception {
        // origin domain-a skips the WAYF page and leads straight to idp-a's sign-in form. The
        // checked page is the requester's, shown after the token has come back.
        Browser browser = new Browser().job("job", "authn", "origin", "domain-a", "conditions", "1");
        assertShows(browser, "Sign in at idp-a");
        browser.login("alice", "alice123");
        assertShows(browser, "authentication token: true", "token AuthenticationToken subject=alice valid=true",
                "authenticated subject: alice", "audiences=[requester]");
    }

    @Test
    public void responseThatAnswersNoPendingRequestShowsTheErrorPage() throws Exception {
        Browser browser = new Browser().job("job", "authn", "origin", "domain-a");
        // hold keeps the provider's self-posting response page, so it can be saved and sent twice.
        browser.hold = true;
        browser.login("alice", "alice123");
        String providerResponse = browser.page;
        browser.submit();
        assertShows(browser, "authenticated subject: alice");
        // the same response a second time
        browser.page = providerResponse;
        // The same response sent again answers no pending request, so the error page is expected.
        browser.submit();
        assertShows(browser, "The request could not be processed");
    }

    @Test
    public void servletsWhoseConfigurationCannotBeReadAreNotPutInService() {
        // The context mock has no stubbing and answers null for every resource, so no servlet can
        // read its configuration and each init must throw ServletException.
        ServletConfig noResources = mock(ServletConfig.class);
        when(noResources.getServletContext()).thenReturn(mock(ServletContext.class));
        for (HttpServlet servlet : new HttpServlet[] {new IAServletBasic(), new IAServletBasic_CS(),
                new IAServletConsent(), new IAServletBasic_WAYF()}) {
            try {
                servlet.init(noResources);
                fail(servlet.getClass().getSimpleName() + " put in service");
            } catch (ServletException expected) {
            }
        }
    }

    @Test
    public void failedSignInIsPassedBackToTheRequester() throws Exception {
        Browser browser = new Browser().job("job", "authn", "origin", "domain-a").login("alice", "wrong");
        assertShows(browser, "TokenException AuthenticationFailed: Wrong user name or password.");
    }

    @Test
    public void attributesFromTwoProvidersWithConsentAreTranslatedAggregatedAndNotified() throws Exception {
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,phone");
        // phone is already checked on the consent page. Submitting keeps it and sets
        // approvalDecission to authorize.
        assertShows(browser, "Example Identity Aggregator", "name=\"released\" value=\"phone\" checked");
        browser.submit("approvalDecission", "authorize");
        // phone is telephoneNumber at domain-b, mail comes from domain-a
        assertShows(browser, "attribute phone = +34 600 000 001", "attribute mail = alice@example.org",
                "token AttributeToken subject=alice valid=true");
        // alice is asmith at domain-b: translated there and back
        assertFalse(browser.page.contains("subject=asmith"));
        // Waits up to five seconds for at least one message, then looks for one addressed to alice
        // that lists both released attributes.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        boolean notified = false;
        for (MimeMessage message : mail.getReceivedMessages()) {
            String body = GreenMailUtil.getBody(message);
            // Because of |=, notified stays true once any message matches, whatever the later
            // messages hold.
            notified |= message.getAllRecipients()[0].toString().equals("alice@example.org")
                    && body.contains("released to requester") && body.contains("- phone") && body.contains("- mail");
        }
        assertTrue(notified);
    }

    @Test
    public void refusedConsentDeniesTheRequest() throws Exception {
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,phone");
        // Submits deny as the consent form's decision.
        browser.submit("approvalDecission", "deny");
        assertShows(browser, "TokenException AuthorizationDenied: Attribute release not authorized by user.");
    }

    @Test
    public void attributeThatThePolicyDeniesDeniesTheRequest() throws Exception {
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,salary");
        // salary is refused without any consent submit, so the first page after the job already
        // shows the denial.
        assertShows(browser, "TokenException AuthorizationDenied: Attribute release not allowed by policies: salary");
    }

    @Test
    public void attributeAssertionRequestedWithTheEncryptionCertificate() throws Exception {
        // With encrypt=1 the attributes must still come back readable.
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,cn", "encrypt", "1");
        assertShows(browser, "attribute mail = alice@example.org", "attribute cn = Alice Smith");
    }

    @Test
    public void authorizationDecisionOfTheProviderComesBack() throws Exception {
        Browser browser = new Browser().job("job", "authz", "subject", "alice", "action", "read", "resource", "/reports");
        assertShows(browser, "authorization token: true", "authorization: Permit to read /reports");
    }

    @Test
    public void wayfPageChoiceIsUsedAndRemembered() throws Exception {
        // An empty origin leads to the WAYF page listing both organisations.
        Browser browser = new Browser().job("job", "authn", "origin", "");
        assertShows(browser, "<option value=\"domain-a\">Organisation A</option>",
                "<option value=\"domain-b\">Organisation B</option>");
        browser.chooseOrigin("domain-b");
        assertShows(browser, "Sign in at idp-b");
        browser.login("asmith", "asmith123");
        assertShows(browser, "authenticated subject: asmith");
        // The second job uses the same browser and therefore the same cookies. It goes straight to
        // idp-b, so the earlier choice is remembered through the session.
        browser.job("job", "authn", "origin", "");
        assertShows(browser, "Sign in at idp-b");
    }

    @Test
    public void requestWhoseSignatureDoesNotMatchIsDenied() throws Exception {
        Browser browser = new Browser();
        browser.hold = true;
        browser.job("job", "authz", "subject", "alice", "action", "read", "resource", "/reports");
        Matcher request = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]*)\"").matcher(browser.page);
        request.find();
        // The signed request is decoded, /reports is changed to /secret, and the result is
        // re-encoded, so its content no longer matches its signature.
        String xml = new String(Base64.getDecoder().decode(request.group(1)), "UTF-8").replace("/reports", "/secret");
        browser.submit("SAMLRequest", Base64.getEncoder().encodeToString(xml.getBytes("UTF-8")));
        assertShows(browser, "TokenException AuthorizationDenied: Signature not valid.");
    }

    @Test
    public void postWithoutSamlMessageShowsTheErrorPage() throws Exception {
        // A POST that carries no SAML message parameter at all must give the error page.
        Browser browser = new Browser().post(Browser.BASE + "/ia/IAServletBasic", "foo", "bar");
        assertShows(browser, "The request could not be processed");
    }

    @Test
    public void protocolEventsOfOneRequestShareOneTransaction() throws Exception {
        Path log = Paths.get("target/logs/audit.log");
        // Only lines written after this point are examined, so earlier runs and tests do not
        // count.
        int before = Files.exists(log) ? Files.readAllLines(log).size() : 0;
        for (int i = 0; i < 2; i++) {
            new Browser().job("job", "authz", "subject", "alice", "action", "read", "resource", "/reports");
        }
        List<String> lines = Files.readAllLines(log);
        Map<String, String> received = new HashMap<String, String>();
        Map<String, String> sent = new HashMap<String, String>();
        // Captures the event name, the transaction id and the message id from each received or
        // sent authorization line.
        Pattern event = Pattern.compile("\\[(AUTHZ_REQ_RECEIVED|AUTHZ_REQ_SENT)\\] transaction=(\\S+) .*with id (\\S+)");
        for (String line : lines.subList(before, lines.size())) {
            Matcher matcher = event.matcher(line);
            // Transaction ids are the map keys, so two requests give two keys only if each request
            // has its own transaction.
            if (matcher.find()) {
                (matcher.group(1).endsWith("RECEIVED") ? received : sent).put(matcher.group(2), matcher.group(3));
            }
        }
        assertEquals(2, received.size());
        // The received and sent events show the same transaction ids, so both events of one
        // request share its transaction.
        assertEquals(received.keySet(), sent.keySet());
    }
}
