/*
 * Stand-in for the maker's audit library factory: init reads the audit configuration (a properties
 * file whose AUDIT_LOG_FILE names the log that stands in for the audit server,
 * relative to the working directory), getAudit hands out
 * one Audit per handler name.
 */
package eu.garrevel.commons.audit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class AuditFactory {

    private static String logFile;
    private static String source;

    public static synchronized void init(String configPath, String pkcs12Path, String pkcs12Password,
            String certAlias, String privateKeyPassword, String domain, String id) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(configPath)) {
            properties.load(in);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot read audit configuration " + configPath, ex);
        }
        String file = properties.getProperty("AUDIT_LOG_FILE", "audit.log");
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        logFile = file;
        source = id + "@" + domain;
    }

    public static synchronized Audit getAudit(String handlerName) {
        if (logFile == null) {
            throw new IllegalStateException("AuditFactory not initialised");
        }
        return new Audit(handlerName, logFile, source);
    }
}
