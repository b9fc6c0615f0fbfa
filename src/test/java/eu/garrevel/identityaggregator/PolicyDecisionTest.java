/*
 * Builds PDPs through PDPFactory from rule files written into a fresh temporary folder, all
 * against one configuration loaded once for the class. Each test rewrites POLICY_MANAGER and
 * POLICY_MGR_CONFIG_FILE_PATH on that shared object, and @Before sets ENABLE_TRUST_POLICIES back
 * to true because one test turns it off. An internal manager reads the XML rules file named in the
 * configuration. The "garrevel" manager reads a properties file whose POLICY_RULES_FILE entry
 * names a plain-text rules file. Anything a test puts into the shared configuration, such as
 * AttributeGroupMap entries, stays there for the tests that follow it.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.Attribute;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.xacml.ctx.DecisionType.DECISION;

/** Both policy decision paths that PDPFactory chooses between, with rules written for each case. */
public class PolicyDecisionTest {

    /**
     * This object is static and mutated by each test, so a value one test sets is seen by the next
     * unless it is set again.
     */
    private static IdentityAggregator_Config config;
    /**
     * Mockito answers every call on this mock with null or a default value, since nothing is
     * stubbed.
     */
    private final HttpServletRequest request = mock(HttpServletRequest.class);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadConfig() throws Exception {
        SAMLUtil.startLibrary();
        config = new IdentityAggregator_Config("example/ia/config.xml");
        Audit.initAudit(config);
    }

    @Before
    public void trustPoliciesOn() {
        // Restores the value that policyManagerChecksBothTrustHopsBeforeTheRequest sets to false,
        // whatever order JUnit runs the tests in.
        config.ENABLE_TRUST_POLICIES = true;
    }

    /**
     * The file suffix chooses the manager's format. A ".xml" file is named directly in the
     * configuration. A ".txt" file is wrapped in a properties file, and the configuration is
     * pointed at that properties file instead.
     */
    private PDP pdp(String policyManager, String rulesFile, String rules) throws Exception {
        File file = folder.newFile(rulesFile);
        Files.write(file.toPath(), rules.getBytes("UTF-8"));
        config.POLICY_MANAGER = policyManager;
        config.POLICY_MGR_CONFIG_FILE_PATH = file.getPath();
        if (rulesFile.endsWith(".txt")) {
            File properties = folder.newFile("policy-manager.properties");
            // Backslashes are turned into slashes because the properties format reads a backslash
            // as an escape, which would spoil a Windows path.
            Files.write(properties.toPath(), ("POLICY_RULES_FILE=" + file.getPath().replace('\\', '/')).getBytes("UTF-8"));
            config.POLICY_MGR_CONFIG_FILE_PATH = properties.getPath();
        }
        // The factory reads the configuration at this call, so both fields must already be set.
        return PDPFactory.newPDPInstance(config);
    }

    @Test
    public void internalRulesFirstMatchWithWildcardsAndAttributeResources() throws Exception {
        // The first rule that matches decides the result. A missing Subject or Action matches any
        // value, and an attribute release is matched as ATTRIBUTE_RELEASE/name. For example, bob
        // asking for mail meets the bob Deny rule before the mail Permit rule, so the result is
        // Deny. Carol asking for cn matches none of the rules, so the result is Indeterminate.
        PDP pdp = pdp("Internal", "rules.xml", "<Policy>"
                + "<Rule Subject=\"bob\" Effect=\"Deny\"/>"
                + "<Rule Action=\"ATTRIBUTE_RELEASE/salary\" Effect=\"Deny\"/>"
                + "<Rule Action=\"ATTRIBUTE_RELEASE/mail\" Effect=\"Permit\"/>"
                + "<Rule Action=\"AUTHENTICATION\" Effect=\"Maybe\"/>"
                + "<Rule Subject=\"alice\" Effect=\"Permit\"/></Policy>");
        assertTrue(pdp instanceof InternalPDP);
        PDP.Action release = PDP.Action.ATTRIBUTE_RELEASE;
        assertEquals(DECISION.Deny, pdp.evaluate(request, release, "requester", "requester", "domain-a", "bob", "mail").getDecision());
        assertEquals(DECISION.Deny, pdp.evaluate(request, release, "requester", "requester", "domain-a", "carol", "salary").getDecision());
        assertEquals(DECISION.Permit, pdp.evaluate(request, release, "requester", "requester", "domain-a", "carol", "mail").getDecision());
        assertEquals(DECISION.Indeterminate, pdp.evaluate(request, release, "requester", "requester", "domain-a", "carol", "cn").getDecision());
        // an Effect that is no decision leaves the result Indeterminate, and ends the search
        assertEquals(DECISION.Indeterminate, pdp.evaluate(request, PDP.Action.AUTHENTICATION, "requester", "requester", "idp-a", "alice", null).getDecision());
        // The only rule that matches here is the last one, for subject alice, so the result is
        // Permit.
        assertEquals(DECISION.Permit, pdp.evaluate(request, PDP.Action.AUTHORIZATION, "requester", "requester", "idp-a", "alice", "/reports").getDecision());
    }

    @Test
    public void internalRuleWithUseIdeasHandsTheDecisionToTheTrustManager() throws Exception {
        File ideasRules = folder.newFile("ideas.txt");
        // Each line reads subject, action, resource and effect. The trailing "* * *" line denies
        // everything the first line does not permit.
        Files.write(ideasRules.toPath(), "alice service/AUTHORIZATION * Permit\n* * * Deny\n".getBytes("UTF-8"));
        String previous = System.getProperty("IDEAS_RULES_FILE");
        System.setProperty("IDEAS_RULES_FILE", ideasRules.getPath());
        try {
            // The rule's Permit is not the answer here. Because of the USE_IDEAS obligation the
            // decision comes from the rules file above, so bob gets Deny from its catch-all line.
            PDP pdp = pdp("internal", "rules.xml", "<Policy><Rule Effect=\"Permit\" Obligation=\"USE_IDEAS\"/></Policy>");
            assertEquals(DECISION.Permit, pdp.evaluate(request, PDP.Action.AUTHORIZATION, "requester", "requester", "idp-a", "alice", "/reports").getDecision());
            assertEquals(DECISION.Deny, pdp.evaluate(request, PDP.Action.AUTHORIZATION, "requester", "requester", "idp-a", "bob", "/reports").getDecision());
        } finally {
            // System.setProperty throws NullPointerException on a null value, so a property that
            // was absent before comes back as an empty string.
            System.setProperty("IDEAS_RULES_FILE", previous == null ? "" : previous);
        }
    }

    /**
     * Each line reads issuer, action, target, effect and an optional comma-separated list of
     * obligations, with "*" matching anything. The first two lines are the trust hops: requester
     * may ask ia, and ia may ask idp-a. The last line denies whatever is left.
     */
    private static final String MANAGER_RULES = "requester * ia Permit\n"
            + "ia * idp-a Permit\n"
            + "requester AUTHENTICATION idp-a Permit\n"
            + "requester ATTRIBUTE_RELEASE idp-a/phone Permit consent,notify\n"
            + "requester ATTRIBUTE_RELEASE idp-a/salary Deny consent\n"
            + "stranger AUTHENTICATION idp-a Permit\n"
            + "* * * Deny\n";

    @Test
    public void policyManagerChecksBothTrustHopsBeforeTheRequest() throws Exception {
        PDP pdp = pdp("garrevel", "rules.txt", MANAGER_RULES);
        assertTrue(pdp instanceof PolicyMgmtPDP);
        PDP.Action authn = PDP.Action.AUTHENTICATION;
        // Traced: "requester * ia" allows the first hop, "ia * idp-a" allows the second, and
        // "requester AUTHENTICATION idp-a" allows the request itself.
        assertEquals(DECISION.Permit, pdp.evaluate(request, authn, "requester", "requester", "idp-a", "alice", null).getDecision());
        // issuer not trusted to ask the aggregator
        assertEquals(DECISION.Deny, pdp.evaluate(request, authn, "stranger", "stranger", "idp-a", "alice", null).getDecision());
        // aggregator not trusted to ask idp-b
        assertEquals(DECISION.Deny, pdp.evaluate(request, authn, "requester", "requester", "idp-b", "alice", null).getDecision());
        // With trust policies off, the hops are not checked. Stranger's own "AUTHENTICATION idp-a
        // Permit" line then decides, so the result is Permit.
        config.ENABLE_TRUST_POLICIES = false;
        assertEquals(DECISION.Permit, pdp.evaluate(request, authn, "stranger", "stranger", "idp-a", "alice", null).getDecision());
        // the properties file read on each evaluation is closed again
        assertFalse(openFiles().contains(Paths.get(config.POLICY_MGR_CONFIG_FILE_PATH).toRealPath()));
    }

    /** The files this process holds open, read from /proc. */
    private static List<Path> openFiles() {
        List<Path> open = new ArrayList<Path>();
        // This needs a Linux-style /proc. On other systems listFiles gives null and the loop
        // throws NullPointerException.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            try {
                // Each descriptor is a symbolic link to the file it holds open. The test compares
                // that target with toRealPath of the properties file.
                open.add(Files.readSymbolicLink(descriptor.toPath()));
            } catch (IOException closedMeanwhile) {
                // the listing's own descriptor
            }
        }
        return open;
    }

    @Test
    public void policyManagerAttributeReleaseCarriesItsObligations() throws Exception {
        PDP pdp = pdp("garrevel", "rules.txt", MANAGER_RULES);
        // The obligations come back in the order the line lists them: "consent,notify" becomes
        // ASK_FOR_USER_CONSENT, then NOTIFY_USER.
        Decision phone = pdp.evaluate(request, PDP.Action.ATTRIBUTE_RELEASE, "requester", "requester", "idp-a", "alice", "phone");
        assertEquals(DECISION.Permit, phone.getDecision());
        assertEquals(Arrays.asList(Decision.Obligation.ASK_FOR_USER_CONSENT, Decision.Obligation.NOTIFY_USER), phone.getObligations());
        Decision salary = pdp.evaluate(request, PDP.Action.ATTRIBUTE_RELEASE, "requester", "requester", "idp-a", "alice", "salary");
        assertEquals(DECISION.Deny, salary.getDecision());
        assertEquals(Collections.singletonList(Decision.Obligation.ASK_FOR_USER_CONSENT), salary.getObligations());
    }

    @Test
    public void attributeInSeveralGroupsKeepsADenialAndTheObligationsOfEveryGroup() throws Exception {
        // The returned PDP is not kept. The call writes the rules and points the shared
        // configuration at them, and that configuration is what AuthzProvider is built from.
        pdp("garrevel", "rules.txt", "requester * ia Permit\n"
                + "ia * idp-a Permit\n"
                + "requester ATTRIBUTE_RELEASE idp-a/private Deny\n"
                + "requester ATTRIBUTE_RELEASE idp-a/contact Permit consent\n"
                + "requester ATTRIBUTE_RELEASE idp-a/directory Permit\n");
        // Traced: mail is in private (Deny) and contact (Permit with consent), so its result is
        // Deny. Phone is in contact and directory (both Permit), so its result is Permit with the
        // one consent obligation.
        config.AttributeGroupMap.put("mail", Arrays.asList("private", "contact"));
        config.AttributeGroupMap.put("phone", Arrays.asList("contact", "directory"));
        Destination destination = new Destination();
        destination.setProviderId("idp-a");
        Map<String, Decision> decisions = new AuthzProvider(config, new Transaction()).isAttributeQueryAllowed(request,
                "requester", "requester", "alice", Collections.singletonMap(destination,
                        Arrays.asList(new Attribute("mail"), new Attribute("phone"))));
        assertEquals(DECISION.Deny, decisions.get("mail").getDecision());
        assertEquals(DECISION.Permit, decisions.get("phone").getDecision());
        assertEquals(Collections.singletonList(Decision.Obligation.ASK_FOR_USER_CONSENT), decisions.get("phone").getObligations());
    }

    @Test(expected = PDPException.class)
    public void policyManagerWithoutItsPropertiesFails() throws Exception {
        config.POLICY_MANAGER = "garrevel";
        // The file is never created. The test passes whether the factory or evaluate throws the
        // PDPException, since both calls sit inside the method.
        config.POLICY_MGR_CONFIG_FILE_PATH = new File(folder.getRoot(), "missing.properties").getPath();
        PDPFactory.newPDPInstance(config).evaluate(request, PDP.Action.AUTHENTICATION, "requester", "requester", "idp-a", "alice", null);
    }
}
