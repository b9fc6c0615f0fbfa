/*
 * Stand-in for the maker's remote authorization service client (not served by any registry): the
 * "remote" service decides locally, with the policy manager stand-in's rule matching, from the
 * rules file named by the system property IDEAS_RULES_FILE.
 */
package eu.garrevel.policymanagement.query.ideas.impl;

import eu.garrevel.policyManager.pdp.impl.ContextHandlerFactory;
import eu.garrevel.policymanagement.query.XACMLAuthorizationQuery;

import java.util.Properties;

import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResponseType;

public class IDEASXACMLAuthorizationQueryFactory {

    public XACMLAuthorizationQuery createXACMLAuthorizationQuery() {
        return new XACMLAuthorizationQuery() {
            public ResponseType getResponse(RequestType request) throws Exception {
                Properties properties = new Properties();
                properties.setProperty("POLICY_RULES_FILE", System.getProperty("IDEAS_RULES_FILE", ""));
                return ContextHandlerFactory.createContextHandler(properties).handleRequest(request);
            }
        };
    }
}
