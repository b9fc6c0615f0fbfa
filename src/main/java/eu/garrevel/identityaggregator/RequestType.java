/*
 * Lists the three request kinds that SAMLRequestMessage.getType derives from SAML element names.
 */
package eu.garrevel.identityaggregator;

public enum RequestType {
	
	AUTHENTICATION, ATTRIBUTE, AUTHORIZATION
	
}
