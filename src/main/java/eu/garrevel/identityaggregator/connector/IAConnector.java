package eu.garrevel.identityaggregator.connector;

/**
 * What the Identity Aggregator needs to know about its users beyond the SAML messages: the domain
 * that holds an attribute of a subject, and where to notify the subject.
 */
public interface IAConnector {

    String getDomain(String attributeId, String subjectId);

    String getNotificationEmailAddress(String subjectId);
}
