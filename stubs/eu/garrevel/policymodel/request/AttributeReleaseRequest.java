/*
 * Stand-in for the maker's policy model (not served by any registry): may the requestor have one
 * attribute of a subject from a destination; the resource is destination/attribute.
 */
package eu.garrevel.policymodel.request;

import eu.garrevel.policymanagement.util.XACMLUtils;

import org.opensaml.xacml.ctx.RequestType;

public class AttributeReleaseRequest extends ServiceToServiceRequest {

    private final String subjectId;

    public AttributeReleaseRequest(String requestor, String destination, String subjectId, String attributeId) {
        super(requestor, "ATTRIBUTE_RELEASE", new String[] {destination, attributeId});
        this.subjectId = subjectId;
    }

    @Override
    public RequestType toXACMLRequest() {
        RequestType request = super.toXACMLRequest();
        request.getResources().get(0).getAttributes().add(XACMLUtils.attribute("owner", subjectId));
        return request;
    }
}
