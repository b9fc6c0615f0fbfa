package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.Mockito.mock;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.impl.IssuerBuilder;

/** Attribute and identity translation with the example dictionaries, and the tokens made anew for a party. */
public class TranslationTest {

    private static IdentityAggregator_Config config;
    private final Transaction transaction = new Transaction();

    @BeforeClass
    public static void loadConfig() throws Exception {
        SAMLUtil.startLibrary();
        config = new IdentityAggregator_Config("example/ia/config.xml");
        Audit.initAudit(config);
    }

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
        assertEquals("telephoneNumber mail", ids(translator.translateRequestAttributes("requester", "domain-b", asked, "alice", transaction)));
        List<Attribute> answered = new AttributeToken(SAMLUtil.createAttrAssertion("alice",
                Collections.singletonList(new SAMLAttribute("telephoneNumber", "+34 600 000 001")))).getAttributes();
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
        assertEquals("bob", translator.translateRequestSubjectId("requester", "domain-b", "bob", transaction));
        assertEquals("alice", translator.translateResponseSubjectId("domain-b", "requester", "asmith", transaction));
        assertEquals("asmith", translator.translateRequestSubjectId("requester", "domain-a", "asmith", transaction));
    }

    @Test
    public void newTokensCarryTheProgramAsIssuerAndAPseudonymThatLinksToTheSubject() throws Exception {
        IAConsumerService consumerService = new IAConsumerService("example/ia/config.xml", transaction);
        Assertion assertion = SAMLUtil.createAttrAssertion("alice", Collections.singletonList(new SAMLAttribute("mail", "alice@example.org")));
        assertion.setIssuer(new IssuerBuilder().buildObject());
        assertion.getIssuer().setValue("idp-a");
        String providerAssertionId = assertion.getID();
        List<Token> provided = Collections.<Token>singletonList(new AttributeToken(assertion));
        consumerService.getConfig().Providers.get("requester").setUsePseudonyms(true);

        Token generated = consumerService.generateTokens(mock(HttpServletRequest.class), provided, "requester").get(0);
        assertEquals("ia", generated.getAssertion().getIssuer().getValue());
        assertNotEquals(providerAssertionId, generated.getAssertion().getID());
        String pseudonym = generated.getSubjectId();
        assertNotEquals("alice", pseudonym);
        assertEquals("alice", ID_Translator.getRealId(pseudonym));
        // idp-a is not set to get new tokens: its tokens pass unchanged
        assertEquals(provided, consumerService.generateTokens(mock(HttpServletRequest.class), provided, "idp-a"));
    }
}
