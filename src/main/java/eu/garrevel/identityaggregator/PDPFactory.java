/*
 * Chooses the PDP implementation from POLICY_MANAGER: "internal" in any letter case selects
 * InternalPDP, and any other value, null included, selects PolicyMgmtPDP.
 */
package eu.garrevel.identityaggregator;

public class PDPFactory {
	static public final String INTERNAL_POLICY_MGR = "internal";
	static public final String GARREVEL_POLICY_MGR = "garrevel";

     public static PDP newPDPInstance(IdentityAggregator_Config config) {
        if (INTERNAL_POLICY_MGR.equalsIgnoreCase(config.POLICY_MANAGER)) {
        	return new InternalPDP(config);
        } else {
           return new PolicyMgmtPDP(config);
        	     
        }
     }

}
