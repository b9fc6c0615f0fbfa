/*
 * Stand-in for the maker's policy model (not served by any registry): may one service perform an
 * action toward another, as a XACML request.
 */
package eu.garrevel.policymodel.request;

import eu.garrevel.policyManager.pdp.impl.ContextHandlerFactory;
import eu.garrevel.policymanagement.util.XACMLUtils;

import org.opensaml.xacml.ctx.ActionType;
import org.opensaml.xacml.ctx.RequestType;
import org.opensaml.xacml.ctx.ResourceType;
import org.opensaml.xacml.ctx.SubjectType;

public class ServiceToServiceRequest {

    private final String subject;
    private final String action;
    private final String[] resources;

    public ServiceToServiceRequest(String fromService, String action, String toService) {
        this(fromService, action, new String[] {toService});
    }

    ServiceToServiceRequest(String subject, String action, String[] resources) {
        this.subject = subject;
        this.action = action;
        this.resources = resources;
    }

    public RequestType toXACMLRequest() {
        RequestType request = (RequestType) XACMLUtils.create(RequestType.class, RequestType.DEFAULT_ELEMENT_NAME);
        SubjectType subjectType = (SubjectType) XACMLUtils.create(SubjectType.class, SubjectType.DEFAULT_ELEMENT_NAME);
        subjectType.getAttributes().add(XACMLUtils.attribute("urn:oasis:names:tc:xacml:1.0:subject:subject-id", subject));
        request.getSubjects().add(subjectType);
        ResourceType resourceType = (ResourceType) XACMLUtils.create(ResourceType.class, ResourceType.DEFAULT_ELEMENT_NAME);
        for (String resource : resources) {
            resourceType.getAttributes().add(XACMLUtils.attribute(ContextHandlerFactory.RESOURCE_ID, resource));
        }
        request.getResources().add(resourceType);
        ActionType actionType = (ActionType) XACMLUtils.create(ActionType.class, ActionType.DEFAULT_ELEMENT_NAME);
        actionType.getAttributes().add(XACMLUtils.attribute("urn:oasis:names:tc:xacml:1.0:action:action-id", action));
        request.setAction(actionType);
        return request;
    }
}
