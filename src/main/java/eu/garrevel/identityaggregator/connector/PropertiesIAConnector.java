/*
 * Answers domain and mail lookups from a properties file loaded once in the constructor. Later
 * lookups only read the in-memory Properties.
 */
package eu.garrevel.identityaggregator.connector;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * IAConnector reading a properties file: "domain.ATTRIBUTE=WAYF destination id" (or
 * "domain.ATTRIBUTE.SUBJECT=..." for one subject) and "mail.SUBJECT=address".
 */
public class PropertiesIAConnector implements IAConnector {

    private final Properties properties = new Properties();

    public PropertiesIAConnector(String configFilePath) throws IOException {
        try (FileInputStream in = new FileInputStream(configFilePath)) {
            properties.load(in);
        }
    }

    @Override
    public String getDomain(String attributeId, String subjectId) {
        // A subject-specific key wins over the attribute-wide one. For example, with
        // domain.mail=domain-a and domain.mail.alice=domain-b, alice gets domain-b, other subjects
        // get domain-a, and the answer is null when neither key exists.
        return properties.getProperty("domain." + attributeId + "." + subjectId,
                properties.getProperty("domain." + attributeId));
    }

    @Override
    public String getNotificationEmailAddress(String subjectId) {
        // Null when the file has no mail entry for the subject.
        return properties.getProperty("mail." + subjectId);
    }
}
