/*
 * Decides whether an identity-aggregator request may go ahead by asking an XACML context handler
 * for a permit or deny decision. The handler is built fresh on every call from a properties file.
 * When trust policies are enabled, it first checks two hops, issuer to this service and this
 * service to destination, and denies at the first hop that is refused. It then branches on the
 * action: authentication and authorization get one more service-to-service check between requestor
 * and destination. Attribute release gets an attribute-level check whose response can add consent
 * or notification obligations, and any other action yields NotApplicable.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.policyManager.pdp.ContextHandler;
import eu.garrevel.policyManager.pdp.impl.ContextHandlerFactory;
import eu.garrevel.policymodel.request.AttributeReleaseRequest;
import eu.garrevel.policymodel.request.ServiceToServiceRequest;
import eu.garrevel.policymodel.response.AttributeReleaseResponseHandler;
import eu.garrevel.policymodel.response.ServiceToServiceResponseHandler;

import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.ResponseType;

public class PolicyMgmtPDP implements PDP {

	/**
	 * Supplies the policy-manager properties path, the trust-policy switch and this service's own
	 * ID, which the trust checks use as the target of the first hop and the source of the second.
	 */
	private IdentityAggregator_Config config;
	private Audit audit;
	
	public PolicyMgmtPDP(IdentityAggregator_Config config) {
		this.config = config;
		// Audit entries from this class are tagged with its fully qualified name.
		this.audit = new Audit(PolicyMgmtPDP.class.getName());
	}
	
	@Override
	public Decision evaluate(HttpServletRequest httpRequest, Action action, String issuer, String requestor,
			String destination, String subjectId, String resourceId) throws PDPException {
		try {
			// populate configuration
			Properties properties = new Properties();
			// The file is reread on every evaluation, so edits take effect on the next call; a
			// missing or unreadable file ends in a PDPException through the catch below.
			try (FileInputStream in = new FileInputStream(config.POLICY_MGR_CONFIG_FILE_PATH)) {
				properties.load(in);
			}

			// init context handler
			ContextHandler contextHandler = ContextHandlerFactory.createContextHandler(properties);

			// The trust checks run before the action-specific check, so a denial here returns Deny
			// at once and the branches below are never reached.
			if (config.ENABLE_TRUST_POLICIES) {

				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO, 
						"Checking whether the request comes from a trusted service...");	

				// ask PDP whether the request can make it as "from a trusted service"
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Issuing ServiceToService XACML request for " + action.name() + " from " + issuer + " to " + config.ID);
				// First hop: may the incoming issuer perform this action toward this aggregator,
				// identified by config.ID?
				ServiceToServiceRequest pdpRequest = new ServiceToServiceRequest(issuer, action.name(), config.ID);
				org.opensaml.xacml.ctx.RequestType xacmlRequest = pdpRequest.toXACMLRequest();
				ResponseType xacmlResponse = contextHandler.handleRequest(xacmlRequest);
				ServiceToServiceResponseHandler response = new ServiceToServiceResponseHandler();
				response.handle(xacmlResponse);
				if (!response.isAuthorized()) {
					audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
							"Request denied.");
					return new Decision(DecisionType.DECISION.Deny);
				}
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Request permitted.");

				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO, 
						"Checking whether outgoing request goes to a trusted service...");

				// ask PDP whether the request can make it as "by a trusted service"
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Issuing ServiceToService XACML request for " + action.name() + " from " + config.ID + " to " + destination);
				// Second hop: may this aggregator perform the action toward the destination; a new
				// response handler is created so this decision is read only from this hop's
				// response.
				pdpRequest = new ServiceToServiceRequest(config.ID, action.name(), destination);
				xacmlRequest = pdpRequest.toXACMLRequest();
				xacmlResponse = contextHandler.handleRequest(xacmlRequest);
				response = new ServiceToServiceResponseHandler();
				response.handle(xacmlResponse);
				if (!response.isAuthorized()) {
					audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
							"Request denied.");
					return new Decision(DecisionType.DECISION.Deny);
				}
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Request permitted.");
			}

			// ask PDP whether the request is allowed (in the context of the given action type)

			audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO, 
					"Checking whether the request is allowed from the origin issuer to the target service...");	

			// Authentication and authorization share one check, whose source is the requestor
			// rather than the issuer used by the trust checks above.
			if (action.equals(Action.AUTHENTICATION) || action.equals(Action.AUTHORIZATION)) {
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Issuing ServiceToService XACML request for " + action.name() + " from " + requestor + " to " + destination);
				ServiceToServiceRequest pdpRequest = new ServiceToServiceRequest(requestor, action.name(), destination);
				org.opensaml.xacml.ctx.RequestType xacmlRequest = pdpRequest.toXACMLRequest();
				ResponseType xacmlResponse = contextHandler.handleRequest(xacmlRequest);
				ServiceToServiceResponseHandler response = new ServiceToServiceResponseHandler();
				response.handle(xacmlResponse);
				if (response.isAuthorized()) {
					audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
							"Request permitted.");
					return new Decision(DecisionType.DECISION.Permit);
				}
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Request denied.");
				return new Decision(DecisionType.DECISION.Deny);
			}

			// Attribute release is judged per subject and per attribute, with resourceId naming
			// the attribute.
			if (action.equals(Action.ATTRIBUTE_RELEASE)) {
				audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
						"Issuing AttributeRelease XACML request for attribute " + resourceId + " of subject " + subjectId + " from " + requestor + " to " + destination);
				AttributeReleaseRequest pdpRequest = new AttributeReleaseRequest(requestor, destination, subjectId, resourceId);
				org.opensaml.xacml.ctx.RequestType xacmlRequest = pdpRequest.toXACMLRequest();
				ResponseType xacmlResponse = contextHandler.handleRequest(xacmlRequest);
				AttributeReleaseResponseHandler response = new AttributeReleaseResponseHandler();
				response.handle(xacmlResponse);
				Decision result;
				if (response.isAuthorized()) {
					audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
							"Request permitted.");
					result = new Decision(DecisionType.DECISION.Permit);
				}
				else { 
					audit.audit(Audit.Level.DEBUG, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_INFO,
							"Request denied.");
					result = new Decision(DecisionType.DECISION.Deny);
				}
				// Obligations are added whether the decision is Permit or Deny, so callers must
				// read the decision first; for example, a Deny whose response requires consent
				// still carries ASK_FOR_USER_CONSENT.
				if (response.getConsentRequired()) {
					result.getObligations().add(Decision.Obligation.ASK_FOR_USER_CONSENT);
				}
				if (response.getNotificationRequired()) {
					result.getObligations().add(Decision.Obligation.NOTIFY_USER);
				}
				return result;
			}

			// we do not know how to handle an request with this action type
			audit.audit(Audit.Level.ERROR, httpRequest, Audit.AppLogEventId.POLICY_EVALUATION_ERROR, 
				"Unsupported action type: " + action);
			// Reached only for actions other than the three handled above; this is logged at ERROR
			// level but not thrown.
			return new Decision(DecisionType.DECISION.NotApplicable);
		}
		catch(Exception e) {
			// Any exception from loading the file, building the handler or evaluating is wrapped,
			// keeping its message and cause.
			throw new PDPException(e.getMessage(), e);
		}
	}
	
}
