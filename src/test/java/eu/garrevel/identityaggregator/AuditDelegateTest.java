/*
 * Checks, for each setting of the two config switches, which log file receives a protocol event
 * and which receives an application event. The config is loaded and Audit is initialised once.
 * send changes the shared config flags and creates a new Audit after setting them. It then logs
 * two events marked with fresh UUIDs and searches both files for each marker.
 */
package eu.garrevel.identityaggregator;

import static org.junit.Assert.assertEquals;

import eu.garrevel.commons.audit.Transaction;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Where Audit sends protocol (Garrevel) and application events for each setting: the audit
 * library's log (target/logs/audit.log) or the log4j log of LOG_CONFIG_PATH (target/logs/ia.log).
 */
public class AuditDelegateTest {

    private static IdentityAggregator_Config config;

    @BeforeClass
    public static void initAudit() throws Exception {
        config = new IdentityAggregator_Config("example/ia/config.xml");
        Audit.initAudit(config);
    }

    private static String where(String marker) throws Exception {
        // Joins the names of every file that contains the marker. A marker written to both files
        // gives audit.logia.log, and one written nowhere gives an empty string; either fails the
        // equality checks.
        String found = "";
        for (String log : new String[] {"audit.log", "ia.log"}) {
            Path path = Paths.get("target/logs", log);
            if (Files.exists(path) && new String(Files.readAllBytes(path), StandardCharsets.UTF_8).contains(marker)) {
                found += log;
            }
        }
        return found;
    }

    /** Logs one protocol and one application event; answers where each went. */
    private static String[] send(boolean auditSystem, boolean logToAuditSystem) throws Exception {
        config.ENABLE_AUDIT_SYSTEM = auditSystem;
        config.ENABLE_LOG_TO_AUDIT_SYSTEM = logToAuditSystem;
        Audit audit = new Audit(AuditDelegateTest.class.getName());
        // Random markers keep lines from earlier runs or earlier settings from matching.
        String protocol = UUID.randomUUID().toString();
        String application = UUID.randomUUID().toString();
        audit.audit_AUTHENTICATION(Audit.Level.INFO, new Transaction(), "requester", protocol);
        audit.audit(Audit.Level.INFO, new Transaction(), Audit.AppLogEventId.DISCOVERY_INFO, application);
        return new String[] {where(protocol), where(application)};
    }

    @Test
    public void eachSettingChoosesItsDelegates() throws Exception {
        // The three calls run in order against the same static config, and each sets both flags
        // itself before logging.
        String[] off = send(false, false);
        assertEquals("ia.log", off[0]);
        assertEquals("ia.log", off[1]);
        String[] protocolOnly = send(true, false);
        assertEquals("audit.log", protocolOnly[0]);
        assertEquals("ia.log", protocolOnly[1]);
        String[] both = send(true, true);
        assertEquals("audit.log", both[0]);
        assertEquals("audit.log", both[1]);
    }
}
