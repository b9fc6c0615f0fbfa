/*
 * Answers authorization questions and issuer-trust questions for the identity aggregator, using
 * the provider map in the configuration it is given. One path builds a XACML request from subject,
 * action, resource and an optional role, sends it through an IDEAS authorization query and turns
 * the first result's decision into a Decision. The other path looks up an issuer in the provider
 * map, to return its certificate path or to check a signed SAML object against it. Every step is
 * written to the audit log, tied to the HTTP request passed in.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.commons.Provider;
import eu.garrevel.policymanagement.query.XACMLAuthorizationQuery;
import eu.garrevel.policymanagement.query.ideas.impl.IDEASXACMLAuthorizationQueryFactory;
import eu.garrevel.policymanagement.query.ideas.impl.IDEASXACMLRequestHelper;
import eu.garrevel.policymanagement.util.XACMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xml.signature.SignableXMLObject;

public class TrustManager {
	protected IdentityAggregator_Config config;	
	protected Audit audit;
	/**
	 * Prepended to each action, so action "read" becomes functionality "service/read".
	 */
	protected static final String ACTION_PREFIX = "service/";
		
	public TrustManager(IdentityAggregator_Config config) {	
		this.config = config;
		audit = new Audit(TrustManager.class.getName());
	}
	
	/**
	 * Maps subject to the invoking service, the prefixed action to the functionality and resource
	 * to the invoked service. The role is set only when it is non-null. The request and response
	 * are logged at DEBUG before the decision is wrapped. Query errors propagate to the caller.
	 */
	public Decision evaluate(HttpServletRequest request, String subject, String action, String resource, String role) throws Exception {
	    RequestType xacmlRequest = (RequestType) XACMLUtils.create(RequestType.class, RequestType.DEFAULT_ELEMENT_NAME);
	    IDEASXACMLRequestHelper helper = new IDEASXACMLRequestHelper(xacmlRequest);
	    helper.setInvokingServiceId(subject);
	    helper.setFunctionalityId(ACTION_PREFIX + action);
	    helper.setInvokedServiceId(resource);
	    if (role != null) {
	    	helper.setRoleName(role);	
	    }
	    audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "XACMLRequest: " + XACMLUtils.printXMLObject(helper.getRequest()));	        

	    IDEASXACMLAuthorizationQueryFactory authZFactory = new IDEASXACMLAuthorizationQueryFactory();	    
	    XACMLAuthorizationQuery authZQuery =  authZFactory.createXACMLAuthorizationQuery();

	    ResponseType response = authZQuery.getResponse(helper.getRequest());
	    audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.POLICY_EVALUATION_INFO, "XACMLResponse: " + XACMLUtils.printXMLObject(response));	        

	    return new Decision(response.getResult().getDecision().getDecision());
	}
	
	/**
	 * Returns null, after logging an error, when the issuer is not in the provider map; otherwise
	 * it returns that provider's certificate path as configured.
	 */
	public String getCertificatePath(HttpServletRequest request, String issuer) { 
	    audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_INFO, "Recovering [" + issuer + "] certitificate");	        
		if (!config.Providers.containsKey(issuer)) {
		    audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_ERROR, "No Service Provider info found for Issuer \"" + issuer + "\"");	        
		    return null;
		}						
		return config.Providers.get(issuer).getCertPath();
	}
	
	/**
	 * Returns false for an unknown issuer or when validation throws. It returns true when
	 * validation succeeds, and also when the provider's signature checking is turned off, in which
	 * case no validation is attempted.
	 */
	public boolean validateSign(HttpServletRequest request, SignableXMLObject samlResponse, String issuer) { 	        
	    audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_INFO, "Recovering [" + issuer + "] certitificate");	        
		if (!config.Providers.containsKey(issuer)) {
		    audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_ERROR, "No Service Provider info found for Issuer \"" + issuer + "\"");	        
		    return false;
		}						
		Provider provider = config.Providers.get(issuer);
		if (provider.isCheckSignatures()) {
		    audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating SAMLRequest Signature...");
		    try {
		    	SAMLUtil.validateSign(samlResponse, provider.getCertPath());
		        audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_INFO, "Signature valid.");
		    } catch (Exception ex) {
			    audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);	        
		    	return false;
		    }
		}
	    return true;
	}
		
}
