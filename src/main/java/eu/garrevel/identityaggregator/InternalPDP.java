/*
 * Decides requests from a local XML rule file and hands a request to TrustManager when the
 * matching rule asks for it. The public evaluate logs the request and calls
 * evaluateInternalPolicy. If the result carries the USE_IDEAS obligation, it returns the trust
 * manager's decision instead; otherwise it returns the local result. The rule file named by
 * POLICY_MGR_CONFIG_FILE_PATH is parsed again on every evaluation.
 */
package eu.garrevel.identityaggregator;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalPDP implements PDP {

	protected IdentityAggregator_Config config;
	protected TrustManager trustManager;
    private Audit audit;
    private final static String USE_IDEAS = "USE_IDEAS";
    
    /**
     * Package-private, so instances are created within this package, as PDPFactory does.
     */
    InternalPDP(IdentityAggregator_Config config){
		this.config=config;
		audit = new Audit(InternalPDP.class.getName());
		this.trustManager = new TrustManager(config);
    }
    
	@Override
	public Decision evaluate(HttpServletRequest request, Action action, String issuer, String requestor, String target,
			String subject, String resource) throws PDPException {
		// Issuer, requestor and target are not used, and role is passed as null.
		return this.evaluate(request, subject, action, resource, null);
	}
	
	/*
	 * Evaluates the internal policy; if the matching rule carries the USE_IDEAS
	 * obligation, the decision is delegated to the trust manager.
	 */
	public Decision evaluate(HttpServletRequest httpRequest, String subject, Action action, String resource, String role) throws PDPException {
		audit.audit(Audit.Level.INFO, httpRequest, Audit.AppLogEventId.AUTHORIZATION_INFO, "evaluate authorization: [Subject=" + subject + ", Action=" + action + ", Resource=" + resource + ", Role=" + role + "]");

		Decision decision =  evaluateInternalPolicy (httpRequest, config.POLICY_MGR_CONFIG_FILE_PATH, subject, action, resource, role);

		if (decision.getObligations()!=null && decision.getObligations().contains(Decision.Obligation.USE_IDEAS)) {

			try {

				audit.audit(Audit.Level.INFO, httpRequest, Audit.AppLogEventId.AUTHORIZATION_INFO, "Obligation suggest using IDEAS, trying with the external Authorization Providers");
				
				// The trust manager's decision replaces the local one entirely; any exception it
				// throws is wrapped in a PDPException carrying the same message.
				decision = trustManager.evaluate(httpRequest, subject, action.name(), resource, role);
			
				audit.audit(Audit.Level.INFO, httpRequest, Audit.AppLogEventId.AUTHORIZATION_INFO, "Decision: " + decision);
				
				return decision;

			} catch (Exception ex) {
				throw new PDPException(ex.getMessage(), ex);
			}
		}

		audit.audit(Audit.Level.INFO, httpRequest, Audit.AppLogEventId.AUTHORIZATION_INFO, "Decision: " + decision);
		
		return decision;
	}

	/**
	 * Returns Indeterminate when no path is configured, when no rule matches, or when reading or
	 * parsing fails, since every exception is logged and swallowed here.
	 */
	private Decision evaluateInternalPolicy(HttpServletRequest request, String policyFilePath, String subject, Action action, String resource, String role) {
		Decision decision = new Decision(DecisionType.DECISION.Indeterminate);
		
		audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "Evaluating internal policies");
		if (policyFilePath==null) {
			audit.audit(Audit.Level.WARN, request, Audit.AppLogEventId.INTERNAL_POLICIES_NOT_FOUND, "Internal policies not found");
			return decision;
		}
		FileInputStream in = null;
		Document doc = null;

		try {
			BasicParserPool b = new BasicParserPool();
			in = new FileInputStream(policyFilePath);
			doc = b.parse(in);
			NodeList nodeList = doc.getElementsByTagName("Rule");
			// Rules are tried in document order and the first match wins. A missing Subject or
			// Action attribute acts as a wildcard, so a null subject matches only rules without
			// Subject.
			for (int i=0; i<nodeList.getLength(); i++) {
				String ruleSubject = null;
				String ruleAction = null;
				String ruleEffect = null;
				String ruleObligation = null;
				Node n = null;
				n = nodeList.item(i).getAttributes().getNamedItem("Subject");				
				if (n!=null) ruleSubject = n.getNodeValue();
				n = nodeList.item(i).getAttributes().getNamedItem("Action");
				if (n!=null) ruleAction = n.getNodeValue();
				n = nodeList.item(i).getAttributes().getNamedItem("Effect");
				if (n!=null) ruleEffect = n.getNodeValue();
				n = nodeList.item(i).getAttributes().getNamedItem("Obligation");
				if (n!=null) ruleObligation = n.getNodeValue();
				// Check if matching is made (subject)
				audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "evaluating rule: Subject=[" + ruleSubject + "], Action=[" + ruleAction + "], Effect[" + ruleEffect + "], Obligation=[" + ruleObligation + "]");
				if (ruleSubject == null || (subject != null && subject.equals(ruleSubject))) { // is matching (or is a wildcard)
					String actionStr = action.name();
					if (action.equals(Action.ATTRIBUTE_RELEASE)) {
						// Attribute release is matched per resource: ATTRIBUTE_RELEASE with
						// resource "mail" is compared as "ATTRIBUTE_RELEASE/mail".
						actionStr += "/" + resource;
					}
					if (ruleAction == null || actionStr.equals(ruleAction)) {
						// match!
						audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "rule MATCH");
						// Effect must name a DecisionType.DECISION constant exactly, such as
						// "Permit" or "Deny". A missing or unknown value throws, is caught below,
						// and leaves the result Indeterminate.
						decision.setDecision(DecisionType.DECISION.valueOf(ruleEffect));
						// Only the exact text USE_IDEAS is recognised as an obligation; other
						// values are ignored.
						if (ruleObligation!=null && ruleObligation.equals(USE_IDEAS)) {
							decision.getObligations().add(Decision.Obligation.USE_IDEAS);
						}
						return decision;
					} else {
						audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "rule NOT MATCH");
					}
				} else {
					audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "rule NOT MATCH");
				}
			}
		} catch (Exception ex) {
			audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.POLICY_EVALUATION_ERROR, ex);
		} finally {
			if (in != null) {
				try {in.close();} catch (IOException e) {audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.POLICY_EVALUATION_ERROR, e);}
			}
		}
		
		
		return decision;
	}

}
