/*
 * Declares the protocol-neutral view of an incoming request: its ID, type, issuers, subject,
 * carried tokens and status fields. Subclasses such as SAMLRequestMessage compute these values
 * from the underlying message. Getters that don't apply to a request's kind return null, as
 * getRequestedAttributes states. changeSubjectId is the one declared operation that modifies the
 * request.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.Conditions;
import eu.garrevel.identityaggregator.commons.Token;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public abstract class RequestMessage {
	
	public abstract String getId();
	
	/**
	 * @return the type
	 */
	public abstract RequestType getType();

	/**
	 * Returns the tokens carried in this request message.
	 * 
	 * @return the tokens
	 */
	public abstract List<Token> getTokens();
	
	/**
	 * Returns the attributes requested by an attribute query.
	 * 
	 * @return The list of attributes requested in an attribute query; <code>null</code> in any other case.
	 */
	public abstract List<Attribute> getRequestedAttributes();
	
	
	/**
	 * @return the consumerServiceURL
	 */
	public abstract String getConsumerServiceURL();

	/**
	 * @return the issuer
	 */
	public abstract String getIssuer();
	
	/**
	 * @return the originIssuer
	 */
	public abstract String getOriginIssuer();
	
	/**
	 * Returns an X.509 certificate taken from the request, or whatever the subclass yields when
	 * none is present; problems reading it are declared as CertificateException.
	 */
	public abstract X509Certificate getAttrEncrX509Cert() throws CertificateException;
	
	/**
	 * @return the subjectId
	 */
	public abstract String getSubjectId();
	
	/**
	 * @param subjectId the subjectId to set
	 */
	public abstract void changeSubjectId(String subjectId);
	
	/**
	 * @return the actionId
	 */
	public abstract String getActionId();
	
	/**
	 * @return the resourceId
	 */
	public abstract String getResourceId();
	
	/**
	 * @return the conditions
	 */
	public abstract Conditions getConditions();

	/**
	 * @return the statusCode
	 */
	public abstract String getStatusCode();

	/**
	 * @return the statusMessage
	 */
	public abstract String getStatusMessage();

	/**
	 * @return the attributes
	 */
	public abstract List<String> getAttributes();
	
}
