package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.xacml.ctx.DecisionType;

/**
 * Point of entry for the Policy Decision Point (PDP). The specific PDP instance is created by a factory according to
 * the configuration.
 */
public class AuthzProvider {
    protected IdentityAggregator_Config config;
    protected Audit audit;
    protected PDP pdp;
    
    protected static final String AUTHENTICATION_REQUEST = "AuthenticationRequest";
    protected static final String  AUTHORIZATION_REQUEST = "AuthorizationRequest"; 
    protected static final String ATTRIBUTE_REQUEST      = "AttributeRequest";
    /**
     * Constructor of class
     * @param config of the class
     * @param transaction
     */
    public AuthzProvider(IdentityAggregator_Config config, Transaction transaction) {
        this.config = config;
        audit = new Audit(AuthzProvider.class.getName());
        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.AUTHORIZATION_INFO,"Instantiating PDP module...");
        pdp = PDPFactory.newPDPInstance(config);
        audit.audit(Audit.Level.DEBUG,transaction,Audit.AppLogEventId.AUTHORIZATION_INFO,"Done.");
    }
    
    /**
     * Method to check whether an authentication process is allowed or not
     * @param request
     * @param domain Issuer of request
     * @param requestIssuer
     * @param responseTarget
     * @return Decision decision is the object where the PDP's decision will be stored 
     */
    public Decision isAuthenticationAllowed(HttpServletRequest request, String domain, String requestIssuer, Destination responseTarget) {
        String destination = responseTarget.getDomain();
        if (destination == null)
            destination = responseTarget.getProviderId();
        return evaluate(request, PDP.Action.AUTHENTICATION, domain, requestIssuer, destination, null, null);
    }
    
    /**
     * Method to check whether the release of the requested attributes is allowed or not
     * @param request
     * @param domain
     * @param requestIssuer
     * @param subject
     * @param responseTarget
     * @return map from attribute identifier to the PDP's decision for that attribute
     */
    public Map<String,Decision> isAttributeQueryAllowed(HttpServletRequest request, String domain,
            String requestIssuer, String subject, Map<Destination, List<Attribute>> responseTarget) {
        Map<String, Decision> decisionsMap = new HashMap<String,Decision>();
        String destination;
        boolean permited=true;
        List<String> attrList = new ArrayList<String>();
        Iterator<Map.Entry<Destination, List<Attribute>>> targetIt = responseTarget.entrySet().iterator();
        while (targetIt.hasNext()) {
            Map.Entry<Destination, List<Attribute>> pairs = targetIt.next();
            for (Attribute attr: pairs.getValue()) {
                String attrId = attr.getId();
                attrList.add(attrId);
                for (String attribute: getGroups(request, attr.getId())) {
                destination = pairs.getKey().getDomain();
                if (destination == null)
                    destination = pairs.getKey().getProviderId();
                Decision decision = evaluate(request, PDP.Action.ATTRIBUTE_RELEASE, domain, requestIssuer, destination, subject, attribute);
                // An attribute in several groups keeps the first group's decision that is not
                // Permit; while all permit, the obligations of every group are kept.
                Decision previous = decisionsMap.get(attrId);
                if (previous != null && !previous.getDecision().equals(DecisionType.DECISION.Permit))
                    decision = previous;
                else if (previous != null)
                    decision.getObligations().addAll(previous.getObligations());
                decisionsMap.put(attrId, decision);
                permited = permited & decision.getDecision().equals(DecisionType.DECISION.Permit);
                }
            }
        }
        if(permited)
            audit.audit_AUTHZ_PERMITTED_BY_POLICY(Audit.Level.INFO,request,requestIssuer,attrList,subject);
        else
            audit.audit_AUTHZ_DENIED_BY_POLICY(Audit.Level.INFO,request,requestIssuer,attrList,subject);
            
        
        return decisionsMap;
    }
    
    /**
     * Method to check whether an authorization process is allowed or not
     * @param request
     * @return Decision decision is the object where the PDP's decision will be stored 
     */
    public Decision isAuthorizationAllowed(HttpServletRequest request, String domain, String requestIssuer, Destination responseTarget) {
        String destination = responseTarget.getDomain();
        if (destination == null)
            destination = responseTarget.getProviderId();
        return evaluate(request, PDP.Action.AUTHORIZATION, domain, requestIssuer, destination, null, null);
    }
    
    /**
     * Method for Policy Evaluation
     * @param request
     * @param action
     * @param domain
     * @param issuer
     * @param target
     * @param subject
     * @param resource
     * @return evaluation result
     */
    private Decision evaluate(HttpServletRequest request, PDP.Action action, String domain, String issuer, String target, String subject, String resource) {
        try {
            audit.audit(Audit.Level.DEBUG,request, Audit.AppLogEventId.AUTHORIZATION_INFO, "Asking PDP for authorization...");
            Decision decision = pdp.evaluate(request, action, domain, issuer, target, subject, resource);
            if (decision.getDecision() == DecisionType.DECISION.Permit)
                audit.audit(Audit.Level.DEBUG,request, Audit.AppLogEventId.AUTHORIZATION_INFO, "Is allowed");
            else
                audit.audit(Audit.Level.DEBUG,request, Audit.AppLogEventId.AUTHORIZATION_INFO, "Is not allowed");
            return decision;
        }
        catch (Exception e) {
            
            audit.audit(Audit.Level.ERROR,request, Audit.AppLogEventId.AUTHORIZATION_INFO, e);
            return new Decision(DecisionType.DECISION.Indeterminate);
        }
    }
    
    /**
     * Returns the list of all attribute group names to which the given list of
     * attributes belongs
     * 
     * @param attributes List of attributes
     * @return the list of all attribute group names to which the given list of
     * attributes belongs
     */
    private List<String> getAttributesGroups(HttpServletRequest request, List<Attribute> attributes) {
        List<String> groups = new ArrayList<String>();
        Iterator<Attribute> it = attributes.iterator();
        while (it.hasNext()) {
            String attribute = it.next().getId();
            List<String> group = getGroups(request, attribute);
            Iterator<String> it2 = group.iterator();
            while (it2.hasNext()) {
                String groupName = it2.next();
                if (!groups.contains(groupName)) {
                    audit.audit(Audit.Level.DEBUG,request, Audit.AppLogEventId.AUTHORIZATION_INFO,"Setting group for [" + attribute + "] : " + groupName);
                    groups.add(groupName);
                }

            }
        }
        return groups;
    }

    /**
     * Returns group names to which the given attribute belongs to
     *
     * @param attribute Identifier of the attribute
     * @return the list of attributes that are grouped with the specified one,
     * or the attribute itself if it does not belong to any group.
     */
    private List<String> getGroups(HttpServletRequest request, String attribute) {
        if (config.AttributeGroupMap.containsKey(attribute)) {
            audit.audit(Audit.Level.INFO,request, Audit.AppLogEventId.AUTHORIZATION_INFO,"Attribute group found for attribute ["
                              +attribute+"], using group for policy evaluation");
            return config.AttributeGroupMap.get(attribute);
        } else {
            List<String> nonGroup = new ArrayList<String>();
            nonGroup.add(attribute);
            return nonGroup;
        }
    }
}
