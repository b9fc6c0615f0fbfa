/*
 * Exercises ID_Discovery against the example configuration, using mocked servlet requests whose
 * Origin parameter and session origin are set per case. The tests cover the order in which an
 * origin is taken and that parameter or session origins outside the WAYF routes, or without the
 * Authorization service, are passed over. They also cover how attribute requests are split among
 * providers and how an external WAYF is reached. Tests that change the shared static config
 * restore it in finally, so the other tests still see the example values.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.commons.Attribute;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/** ID_Discovery: where the origin of a request is found, in which order, and the service check. */
public class DiscoveryTest {

    private static IdentityAggregator_Config config;
    private static ID_Discovery discovery;

    @BeforeClass
    public static void loadConfig() throws Exception {
        // Started first, because authzQuery and createAttrQuery build SAML objects. The config and
        // ID_Discovery are shared by every test.
        SAMLUtil.startLibrary();
        config = new IdentityAggregator_Config("example/ia/config.xml");
        Audit.initAudit(config);
        discovery = new ID_Discovery(config);
    }

    private static HttpServletRequest request(String originParameter, String originInSession) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        when(request.getParameter("Origin")).thenReturn(originParameter);
        // Only getSession() without an argument is stubbed, and other session calls get the mock's
        // default answers.
        when(request.getSession()).thenReturn(session);
        when(session.getAttribute("origin")).thenReturn(originInSession);
        return request;
    }

    /**
     * The nameQualifier is the origin carried in the message itself. Null leaves the choice to the
     * parameter, the session or the default.
     */
    private static RequestMessage authzQuery(String nameQualifier) throws Exception {
        return new SAMLRequestMessage(SAMLUtil.createAuthzQuery("alice", nameQualifier, "read", "/reports", "requester",
                null, "http://localhost:8080/ia/IAServletBasic", null));
    }

    @Test
    public void originIsTakenFromMessageThenParameterThenSessionThenDefault() throws Exception {
        // The message origin domain-b wins even though the parameter and the session both say
        // domain-a, and it routes to idp-b.
        Destination fromMessage = discovery.discoverAuthzProviderURL(request("domain-a", "domain-a"), authzQuery("domain-b"));
        assertEquals("idp-b", fromMessage.getProviderId());
        assertEquals("http://localhost:8080/idp-b/", fromMessage.getUrl());
        assertEquals("domain-a", discovery.discoverAuthzProviderURL(request("domain-a", null), authzQuery(null)).getDomain());
        assertEquals("domain-a", discovery.discoverAuthzProviderURL(request(null, "domain-a"), authzQuery(null)).getDomain());
        // With no origin anywhere, the configured default provider idp-a is used and no domain is
        // set.
        Destination byDefault = discovery.discoverAuthzProviderURL(request(null, null), authzQuery(null));
        assertEquals("idp-a", byDefault.getProviderId());
        assertNull(byDefault.getDomain());
    }

    @Test
    public void parameterAndSessionOriginsMustBeRoutedAndOfferTheService() throws Exception {
        // domain-b offers no Authorization, "nowhere" is not in the WAYF routes: both give way to the default
        assertNull(discovery.discoverAuthzProviderURL(request("domain-b", "nowhere"), authzQuery(null)).getDomain());
        // Swapping the two bad origins shows that the check applies to the parameter and the
        // session alike.
        assertNull(discovery.discoverAuthzProviderURL(request("nowhere", "domain-b"), authzQuery(null)).getDomain());
        String defaultProvider = config.GARREVEL_AUTHZ_URL;
        // With no default authorization URL, a rejected origin leaves nothing to use, and the call
        // answers null instead of a Destination.
        config.GARREVEL_AUTHZ_URL = null;
        try {
            assertNull(discovery.discoverAuthzProviderURL(request("domain-b", null), authzQuery(null)));
        } finally {
            config.GARREVEL_AUTHZ_URL = defaultProvider;
        }
    }

    @Test
    public void attributesWithoutOriginAreGroupedByTheirDomainsProvider() throws Exception {
        List<SAMLAttribute> asked = Arrays.asList(new SAMLAttribute("mail"), new SAMLAttribute("phone"),
                new SAMLAttribute("cn"), new SAMLAttribute("shoeSize"));
        RequestMessage query = new SAMLRequestMessage(SAMLUtil.createAttrQuery("alice", null, "requester", null,
                "http://localhost:8080/ia/IAServletBasic", asked, null));
        Map<Destination, List<Attribute>> providers = discovery.discoverAttrProviderURL(request(null, null), query);
        // Four attributes are asked but only two providers are found. mail and cn go to domain-a
        // at idp-a, phone goes to domain-b at idp-b, and shoeSize is in neither group.
        assertEquals(2, providers.size());
        for (Map.Entry<Destination, List<Attribute>> entry : providers.entrySet()) {
            StringBuilder names = new StringBuilder();
            for (Attribute attribute : entry.getValue()) {
                names.append(attribute.getId()).append(' ');
            }
            // The strings are compared exactly, so within a group the attributes must keep the
            // order in which they were asked.
            assertEquals(entry.getKey().getDomain().equals("domain-a") ? "mail cn " : "phone ", names.toString());
            assertEquals(entry.getKey().getDomain().equals("domain-a") ? "idp-a" : "idp-b", entry.getKey().getProviderId());
        }
    }

    @Test
    public void externalWayfIsReachedByRedirectAndNeedsItsUrl() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        String wayfUrl = config.WAYF_URL;
        // With the internal WAYF turned off, showWAYF must redirect to WAYF_URL. Once that URL is
        // cleared, the call must raise an IOException with the message checked below.
        config.USE_INTERNAL_WAYF = false;
        try {
            discovery.showWAYF(request(null, null), response, authzQuery(null));
            verify(response).sendRedirect("http://localhost:8080/ia/IAServletBasic_WAYF");
            config.WAYF_URL = null;
            discovery.showWAYF(request(null, null), response, authzQuery(null));
            // Reached only if the second call returns normally.
            fail("IOException expected without a WAYF URL");
        } catch (IOException expected) {
            assertEquals("No WAYF Service configurated", expected.getMessage());
        } finally {
            config.USE_INTERNAL_WAYF = true;
            config.WAYF_URL = wayfUrl;
        }
    }
}
