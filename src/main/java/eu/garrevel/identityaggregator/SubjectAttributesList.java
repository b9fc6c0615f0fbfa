package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Attribute;

import java.util.List;

/**
 * The attributes asked of one provider and the subject id under which that provider knows the user.
 */
public class SubjectAttributesList {

    private List<Attribute> attributes;
    private String subjectId;

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
