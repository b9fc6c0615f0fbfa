/*
 * Stand-in for the maker's policy model (not served by any registry): reads a XACML response.
 */
package eu.garrevel.policymodel.response;

import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;

public class ServiceToServiceResponseHandler {

    protected ResultType result;

    public void handle(ResponseType response) {
        result = response.getResult();
    }

    public boolean isAuthorized() {
        return result != null && result.getDecision().getDecision() == DecisionType.DECISION.Permit;
    }
}
