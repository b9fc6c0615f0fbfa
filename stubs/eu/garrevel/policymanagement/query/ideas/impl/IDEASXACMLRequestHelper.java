/*
 * Stand-in for the maker's remote authorization request helper (not served by any registry): fills
 * the subject (invoking service, role), action (functionality) and resource (invoked service).
 */
package eu.garrevel.policymanagement.query.ideas.impl;

import eu.garrevel.policyManager.pdp.impl.ContextHandlerFactory;
import eu.garrevel.policymanagement.util.XACMLUtils;

import org.opensaml.xacml.ctx.ActionType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.SubjectType;

public class IDEASXACMLRequestHelper {

    private final RequestType request;

    public IDEASXACMLRequestHelper(RequestType request) {
        this.request = request;
        request.getSubjects().add((SubjectType) XACMLUtils.create(SubjectType.class, SubjectType.DEFAULT_ELEMENT_NAME));
        request.getResources().add((ResourceType) XACMLUtils.create(ResourceType.class, ResourceType.DEFAULT_ELEMENT_NAME));
        request.setAction((ActionType) XACMLUtils.create(ActionType.class, ActionType.DEFAULT_ELEMENT_NAME));
    }

    public void setInvokingServiceId(String id) {
        request.getSubjects().get(0).getAttributes().add(0, XACMLUtils.attribute("urn:oasis:names:tc:xacml:1.0:subject:subject-id", id));
    }

    public void setRoleName(String role) {
        request.getSubjects().get(0).getAttributes().add(XACMLUtils.attribute("urn:oasis:names:tc:xacml:2.0:subject:role", role));
    }

    public void setFunctionalityId(String id) {
        request.getAction().getAttributes().add(XACMLUtils.attribute("urn:oasis:names:tc:xacml:1.0:action:action-id", id));
    }

    public void setInvokedServiceId(String id) {
        request.getResources().get(0).getAttributes().add(XACMLUtils.attribute(ContextHandlerFactory.RESOURCE_ID, id));
    }

    public RequestType getRequest() {
        return request;
    }
}
