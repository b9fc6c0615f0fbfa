/*
 * Stand-in for the maker's policy manager (not served by any registry). The context handler decides
 * a XACML request from the rules file named by POLICY_RULES_FILE in the given properties (a relative
 * path resolves against the working directory). Each rule line reads
 *   subject action resource Effect [obligation,...]
 * where * matches anything, the resource is the request's resource-id values joined by "/", and
 * obligations (consent, notify) are put on the result. The first matching rule wins; no match gives
 * NotApplicable.
 */
package eu.garrevel.policyManager.pdp.impl;

import eu.garrevel.policyManager.pdp.ContextHandler;
import eu.garrevel.policymanagement.util.XACMLUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.opensaml.xacml.ctx.AttributeType;
import org.opensaml.xacml.ctx.DecisionType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.ResponseType;
import org.opensaml.xacml.ctx.ResultType;
import org.opensaml.xacml.ctx.SubjectType;
import org.opensaml.xacml.policy.EffectType;
import org.opensaml.xacml.policy.ObligationType;
import org.opensaml.xacml.policy.ObligationsType;

public class ContextHandlerFactory {

    public static final String RESOURCE_ID = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";

    public static ContextHandler createContextHandler(Properties properties) throws IOException {
        String rulesFile = properties.getProperty("POLICY_RULES_FILE");
        if (rulesFile == null) {
            throw new IOException("POLICY_RULES_FILE not set");
        }
        final List<String[]> rules = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(rulesFile.trim()))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rules.add(line.split("\\s+"));
            }
        }
        return new ContextHandler() {
            public ResponseType handleRequest(RequestType request) {
                return evaluate(rules, request);
            }
        };
    }

    private static String firstValue(List<AttributeType> attributes, String id) {
        for (AttributeType attribute : attributes) {
            if (id == null || id.equals(attribute.getAttributeID())) {
                return attribute.getAttributeValues().get(0).getValue();
            }
        }
        return null;
    }

    private static boolean matches(String pattern, String value) {
        return "*".equals(pattern) || pattern.equals(value);
    }

    static ResponseType evaluate(List<String[]> rules, RequestType request) {
        List<AttributeType> subjectAttributes = new ArrayList<AttributeType>();
        for (SubjectType subject : request.getSubjects()) {
            subjectAttributes.addAll(subject.getAttributes());
        }
        String subject = firstValue(subjectAttributes, null);
        String action = request.getAction() == null ? null : firstValue(request.getAction().getAttributes(), null);
        StringBuilder resource = new StringBuilder();
        for (ResourceType resourceType : request.getResources()) {
            for (AttributeType attribute : resourceType.getAttributes()) {
                if (RESOURCE_ID.equals(attribute.getAttributeID())) {
                    resource.append(resource.length() == 0 ? "" : "/").append(attribute.getAttributeValues().get(0).getValue());
                }
            }
        }
        ResultType result = (ResultType) XACMLUtils.create(ResultType.class, ResultType.DEFAULT_ELEMENT_NAME);
        DecisionType decision = (DecisionType) XACMLUtils.create(DecisionType.class, DecisionType.DEFAULT_ELEMENT_NAME);
        decision.setDecision(DecisionType.DECISION.NotApplicable);
        for (String[] rule : rules) {
            if (rule.length >= 4 && matches(rule[0], subject) && matches(rule[1], action)
                    && matches(rule[2], resource.toString())) {
                decision.setDecision(DecisionType.DECISION.valueOf(rule[3]));
                if (rule.length > 4) {
                    ObligationsType obligations = (ObligationsType) XACMLUtils.create(ObligationsType.class,
                            ObligationsType.DEFAULT_ELEMENT_QNAME);
                    for (String id : rule[4].split(",")) {
                        ObligationType obligation = (ObligationType) XACMLUtils.create(ObligationType.class,
                                ObligationType.DEFAULT_ELEMENT_QNAME);
                        obligation.setObligationId(id);
                        obligation.setFulfillOn(EffectType.Permit);
                        obligations.getObligations().add(obligation);
                    }
                    result.setObligations(obligations);
                }
                break;
            }
        }
        result.setDecision(decision);
        ResponseType response = (ResponseType) XACMLUtils.create(ResponseType.class, ResponseType.DEFAULT_ELEMENT_NAME);
        response.setResult(result);
        return response;
    }
}
