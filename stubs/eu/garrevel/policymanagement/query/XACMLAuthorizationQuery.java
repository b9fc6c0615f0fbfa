/*
 * Stand-in for the maker's remote authorization query interface (not served by any registry).
 */
package eu.garrevel.policymanagement.query;

import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResponseType;

public interface XACMLAuthorizationQuery {

    ResponseType getResponse(RequestType request) throws Exception;
}
