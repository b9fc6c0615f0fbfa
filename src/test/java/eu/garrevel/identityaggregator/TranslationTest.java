/*
 * Checks AttributeTranslator and ID_Translator against the example dictionaries and against
 * dictionaries written to a temporary folder, where each dictionary must apply only to its own
 * origin and target pair. Translation goes from requester to domain on the way out and back from
 * domain to requester on the way in. Two tests use IAConsumerService: one posts an unsigned
 * response, and one regenerates a provider's token for a party set to use pseudonyms. The
 * configuration is loaded once for the class, after the SAML library is started and the audit is
 * set up.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.File;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.impl.IssuerBuilder;

/**
 * Attribute and identity translation with the example dictionaries and with dictionaries of their
 * own, the tokens made anew for a party, and the consumer service's answer to a response that
 * fails its signature check.
 */
public class TranslationTest {

    private static IdentityAggregator_Config config;
    /**
     * Each test gets its own Transaction, because JUnit creates a new instance for every test.
     */
    private final Transaction transaction = new Transaction();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadConfig() throws Exception {
        SAMLUtil.startLibrary();
        config = new IdentityAggregator_Config("example/ia/config.xml");
        Audit.initAudit(config);
    }

    /**
     * Joins the ids with single spaces. The trim drops the last trailing space, so an empty list
     * gives an empty string.
     */
    private static String ids(List<Attribute> attributes) {
        StringBuilder ids = new StringBuilder();
        for (Attribute attribute : attributes) {
            ids.append(attribute.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void attributeNamesAreTranslatedTowardTheDomainAndBack() throws Exception {
        AttributeTranslator translator = new AttributeTranslator(config);
        List<Attribute> asked = Arrays.asList(new Attribute("phone"), new Attribute("mail"));
        // The example requester-to-domain-b dictionary maps phone to telephoneNumber. Mail has no
        // entry, so it passes unchanged, and the order of the list is kept.
        assertEquals("telephoneNumber mail", ids(translator.translateRequestAttributes("requester", "domain-b", asked, "alice", transaction)));
        // This builds the assertion domain-b would answer with, carrying the translated name.
        List<Attribute> answered = new AttributeToken(SAMLUtil.createAttrAssertion("alice",
                Collections.singletonList(new SAMLAttribute("telephoneNumber", "+34 600 000 001")))).getAttributes();
        // The direction is reversed (domain-b to requester), so telephoneNumber turns back into
        // phone and the value is carried over as it was.
        List<Attribute> back = translator.translateResponseAttributes("domain-b", "requester", answered, "alice", transaction);
        assertEquals("phone", ids(back));
        assertEquals("+34 600 000 001", back.get(0).getValue());
        // no dictionary between requester and domain-a
        assertEquals("phone mail", ids(translator.translateRequestAttributes("requester", "domain-a", asked, "alice", transaction)));
    }

    @Test
    public void subjectIdsAreTranslatedTowardTheDomainAndBack() {
        ID_Translator translator = new ID_Translator(config);
        assertEquals("asmith", translator.translateRequestSubjectId("requester", "domain-b", "alice", transaction));
        // Bob has no entry in the dictionary, so his id passes unchanged.
        assertEquals("bob", translator.translateRequestSubjectId("requester", "domain-b", "bob", transaction));
        assertEquals("alice", translator.translateResponseSubjectId("domain-b", "requester", "asmith", transaction));
        // There is no identity dictionary between requester and domain-a, so asmith is left as it
        // is.
        assertEquals("asmith", translator.translateRequestSubjectId("requester", "domain-a", "asmith", transaction));
    }

    @Test
    public void eachDictionaryAndGroupOfAFileHoldsOnlyItsOwnEntries() throws Exception {
        // The phone-to-telephoneNumber entry exists only for domain-b. If entries leaked between
        // dictionaries, the domain-a request below would turn phone into telephoneNumber instead
        // of leaving it as phone.
        File attributes = folder.newFile("attributes.xml");
        Files.write(attributes.toPath(), ("<ATTRIBUTE_DICTIONARIES>"
                + "<ATTRIBUTE_DICTIONARY origin=\"requester\" target=\"domain-a\"><ATTRIBUTE originAttr=\"mail\" targetAttr=\"email\"/></ATTRIBUTE_DICTIONARY>"
                + "<ATTRIBUTE_DICTIONARY origin=\"requester\" target=\"domain-b\"><ATTRIBUTE originAttr=\"phone\" targetAttr=\"telephoneNumber\"/></ATTRIBUTE_DICTIONARY>"
                + "<ATTRIBUTE_GROUP id=\"contact\"><ATTRIBUTE_NAME id=\"mail\"/></ATTRIBUTE_GROUP>"
                + "<ATTRIBUTE_GROUP id=\"private\"><ATTRIBUTE_NAME id=\"phone\"/></ATTRIBUTE_GROUP>"
                + "</ATTRIBUTE_DICTIONARIES>").getBytes("UTF-8"));
        File identities = folder.newFile("identities.xml");
        Files.write(identities.toPath(), ("<IDENTITY_DICTIONARIES>"
                + "<IDENTITY_DICTIONARY origin=\"requester\" target=\"domain-a\"><IDENTITY originID=\"alice\" targetID=\"alice.a\"/></IDENTITY_DICTIONARY>"
                + "<IDENTITY_DICTIONARY origin=\"requester\" target=\"domain-b\"><IDENTITY originID=\"alice\" targetID=\"asmith\"/></IDENTITY_DICTIONARY>"
                + "</IDENTITY_DICTIONARIES>").getBytes("UTF-8"));
        // The assertions below expect setProperty on these two keys to load the files into the
        // configuration's maps.
        IdentityAggregator_Config loaded = new IdentityAggregator_Config();
        loaded.setProperty("ATTRIBUTE_TRANSLATOR_FILE_PATH", attributes.getAbsolutePath());
        loaded.setProperty("IDENTITY_TRANSLATOR_FILE_PATH", identities.getAbsolutePath());

        List<Attribute> asked = Arrays.asList(new Attribute("phone"), new Attribute("mail"));
        assertEquals("phone email", ids(new AttributeTranslator(loaded).translateRequestAttributes("requester", "domain-a", asked, "alice", transaction)));
        assertEquals(Collections.singletonList("contact"), loaded.AttributeGroupMap.get("mail"));
        assertEquals("alice.a", new ID_Translator(loaded).translateRequestSubjectId("requester", "domain-a", "alice", transaction));
        // The reverse map is keyed by the pair (target, origin). SimpleEntry compares by key and
        // value, so a new pair with the same strings finds the entry.
        assertEquals(Collections.singletonMap("asmith", "alice"),
                loaded.IdentityDictionariesMap.get(new AbstractMap.SimpleEntry<String, String>("domain-b", "requester")));
    }

    @Test
    public void responseFailingItsSignatureCheckIsDeniedEvenWithoutAStatusMessage() throws Exception {
        IAConsumerService consumerService = new IAConsumerService("example/ia/config.xml", transaction);
        String consumerServiceURL = "http://localhost:8080/ia/IAServletBasic_CS";
        // The response is issued as "stranger" and never signed.
        Response response = SAMLUtil.createResponse("stranger", "_request", consumerServiceURL, null);
        // The status message is removed, so the "Signature not valid." checked below must come
        // from the consumer service itself.
        response.getStatus().setStatusMessage(null);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("POST");
        // The SAMLResponse parameter carries the Base64 of the response XML, as an HTTP POST
        // binding sends it.
        when(request.getParameter("SAMLResponse")).thenReturn(
                Base64.getEncoder().encodeToString(SAMLUtil.SAMLtoString(response).getBytes("UTF-8")));
        // The request URL is set to the consumer service URL that the response was addressed to.
        when(request.getRequestURL()).thenReturn(new StringBuffer(consumerServiceURL));

        ResponseMessage received = consumerService.processResponse(request);
        assertEquals(StatusCode.REQUEST_DENIED_URI, received.getStatusCode());
        assertEquals("Signature not valid.", received.getStatusMessage());
    }

    @Test
    public void newTokensCarryTheProgramAsIssuerAndAPseudonymThatLinksToTheSubject() throws Exception {
        IAConsumerService consumerService = new IAConsumerService("example/ia/config.xml", transaction);
        Assertion assertion = SAMLUtil.createAttrAssertion("alice", Collections.singletonList(new SAMLAttribute("mail", "alice@example.org")));
        // The issuer is set to idp-a so the test can see it replaced by "ia".
        assertion.setIssuer(new IssuerBuilder().buildObject());
        assertion.getIssuer().setValue("idp-a");
        String providerAssertionId = assertion.getID();
        List<Token> provided = Collections.<Token>singletonList(new AttributeToken(assertion));
        // This turns pseudonyms on for the requester provider in the consumer service's own
        // configuration.
        consumerService.getConfig().Providers.get("requester").setUsePseudonyms(true);

        Token generated = consumerService.generateTokens(mock(HttpServletRequest.class), provided, "requester").get(0);
        assertEquals("ia", generated.getAssertion().getIssuer().getValue());
        assertNotEquals(providerAssertionId, generated.getAssertion().getID());
        String pseudonym = generated.getSubjectId();
        assertNotEquals("alice", pseudonym);
        // getRealId is static, so mapping the pseudonym back needs no translator instance.
        assertEquals("alice", ID_Translator.getRealId(pseudonym));
        // idp-a is not set to get new tokens: its tokens pass unchanged
        assertEquals(provided, consumerService.generateTokens(mock(HttpServletRequest.class), provided, "idp-a"));
    }
}
