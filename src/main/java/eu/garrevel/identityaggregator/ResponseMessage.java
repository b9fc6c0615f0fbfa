/*
 * Declares the protocol-neutral view of a response received by the aggregator: its ID, carried
 * tokens and attributes, status, issuer and domain. getInResponseTo names the request being
 * answered, which is the same kind of string key that RequestLinker.getRequest takes.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.Token;

import java.util.List;

public abstract class ResponseMessage {

	public abstract String getId();

	/**
	 * @return the inResponseTo
	 */
	public abstract String getInResponseTo();

	/**
	 * @return the tokens
	 */
	public abstract List<Token> getTokens();

	/**
	 * @return the attributes
	 */
	public abstract List<Attribute> getAttributes();

	/**
	 * @return the statusCode
	 */
	public abstract String getStatusCode();

	/**
	 * @return the statusMessage
	 */
	public abstract String getStatusMessage();

	/**
	 * @return the issuer
	 */
	public abstract String getIssuer();
	
	/**
	 * @return the domain
	 */
	public abstract String getDomain();

}
