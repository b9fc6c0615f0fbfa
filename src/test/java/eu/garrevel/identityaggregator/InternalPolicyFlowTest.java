/*
 * Starts one embedded Tomcat for the whole class on a copy of src/main/webapp, then drives jobs
 * through Browser and checks the pages it reaches. The server runs with the example configuration
 * changed by four text substitutions, written to a file of its own. Setup order matters: the
 * webapp is copied, then the edited configuration is written, then WEB-INF/configFilePath.txt in
 * the copy is pointed at it, and only then is Tomcat started. All three tests share that one
 * server, and the last one also reads the log lines the server appends.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertTrue;

import example.Start;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs with the example configuration switched as the README shows: the internal policy rules
 * (POLICY_MANAGER internal), automatic authentication on, and the audit system off.
 */
public class InternalPolicyFlowTest {

    private static Tomcat tomcat;

    @BeforeClass
    public static void start() throws Exception {
        Path webapp = Paths.get("target/internal-policy-webapp");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The path relative to src/main/webapp is resolved under the target folder, so the
                // copy keeps the same tree. Files.walk lists a directory before its entries, so
                // createDirectories has run before any file is copied into it.
                Path copy = webapp.resolve(Paths.get("src/main/webapp").relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // REPLACE_EXISTING lets a second run overwrite the copy left by an earlier one
                    // instead of failing.
                    Files.copy(file, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // These are plain text replacements on the example file. If a pattern no longer matches
        // that file's text, the setting stays as it was and no error is raised.
        String config = new String(Files.readAllBytes(Paths.get("example/ia/config.xml")), StandardCharsets.UTF_8)
                .replace(">garrevel<", ">internal<").replace("ia/policy-manager.properties", "ia/internal-policy.xml")
                .replace("\"AUTO_AUTHENTICATION\">false", "\"AUTO_AUTHENTICATION\">true")
                .replace("\"ENABLE_AUDIT_SYSTEM\">true", "\"ENABLE_AUDIT_SYSTEM\">false");
        Files.write(Paths.get("target/internal-policy-config.xml"), config.getBytes(StandardCharsets.UTF_8));
        // This is written after the copy, so it replaces whatever configFilePath.txt came from
        // src/main/webapp.
        Files.write(webapp.resolve("WEB-INF/configFilePath.txt"), "target/internal-policy-config.xml".getBytes());
        tomcat = Start.startTomcat(webapp.toString());
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
    }

    @Test
    public void attributeRequestWithoutTokensAuthenticatesTheUserFirst() throws Exception {
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,cn");
        browser.chooseOrigin("domain-a");
        assertTrue(browser.toString(), browser.page.contains("Sign in at idp-a"));
        browser.login("alice", "alice123");
        assertTrue(browser.toString(), browser.page.contains("attribute cn = Alice Smith"));
        assertTrue(browser.page.contains("attribute mail = alice@example.org"));
    }

    @Test
    public void internalRuleDeniesTheAttribute() throws Exception {
        Browser browser = new Browser().job("job", "attributes", "subject", "alice", "names", "mail,salary");
        browser.chooseOrigin("domain-a").login("alice", "alice123");
        assertTrue(browser.toString(),
                browser.page.contains("TokenException AuthorizationDenied: Attribute release not allowed by policies: salary"));
    }

    @Test
    public void authorizationGoesThroughTheTrustManagerAndIsLoggedLocally() throws Exception {
        Path log = Paths.get("target/logs/ia.log");
        int before = Files.readAllLines(log).size();
        Browser browser = new Browser().job("job", "authz", "subject", "alice", "action", "read", "resource", "/reports");
        assertTrue(browser.toString(), browser.page.contains("authorization: Permit to read /reports"));
        String logged = String.join("\n", Files.readAllLines(log).subList(before, Files.readAllLines(log).size()));
        assertTrue(logged.contains("Obligation suggest using IDEAS"));
        assertTrue(logged.contains("AUTHZ_REQ_SENT: Sent Authorization request with id"));
    }
}
