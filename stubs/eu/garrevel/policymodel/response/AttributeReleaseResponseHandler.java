/*
 * Stand-in for the maker's policy model (not served by any registry): reads a XACML attribute
 * release response and its consent and notify obligations.
 */
package eu.garrevel.policymodel.response;

import org.opensaml.xacml.policy.ObligationType;

public class AttributeReleaseResponseHandler extends ServiceToServiceResponseHandler {

    private boolean hasObligation(String id) {
        if (result == null || result.getObligations() == null) {
            return false;
        }
        for (ObligationType obligation : result.getObligations().getObligations()) {
            if (id.equals(obligation.getObligationId())) {
                return true;
            }
        }
        return false;
    }

    public boolean getConsentRequired() {
        return hasObligation("consent");
    }

    public boolean getNotificationRequired() {
        return hasObligation("notify");
    }
}
