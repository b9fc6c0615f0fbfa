/*
 * Contract for policy decision points: given a request and its parties, return a decision or throw
 * PDPException.
 */
package eu.garrevel.identityaggregator;

import javax.servlet.http.HttpServletRequest;

public interface PDP {
	static enum Action {AUTHENTICATION, AUTHORIZATION, ATTRIBUTE_RELEASE};
	Decision evaluate(HttpServletRequest request, Action action, String issuer, String requestor, String target, String subject, String resource) throws PDPException;

}
