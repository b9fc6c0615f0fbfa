/*
 * Stand-in for the maker's policy manager context handler interface (not served by any registry).
 */
package eu.garrevel.policyManager.pdp;

import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResponseType;

public interface ContextHandler {

    ResponseType handleRequest(RequestType request) throws Exception;
}
