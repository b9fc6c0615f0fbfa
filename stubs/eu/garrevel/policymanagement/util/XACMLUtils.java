/*
 * Stand-in for the maker's XACML utilities (not served by any registry): builds and prints
 * OpenSAML XACML objects.
 */
package eu.garrevel.policymanagement.util;

import javax.xml.namespace.QName;

import org.opensaml.Configuration;
import org.opensaml.xacml.ctx.AttributeType;
import org.opensaml.xacml.ctx.AttributeValueType;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;

public class XACMLUtils {

    public static final String STRING_TYPE = "http://www.w3.org/2001/XMLSchema#string";

    public static XMLObject create(Class<?> type, QName name) {
        XMLObject object = Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
        return (XMLObject) type.cast(object);
    }

    /** A string attribute with one value, as the stand-in requests carry them. */
    public static AttributeType attribute(String id, String value) {
        AttributeType attribute = (AttributeType) create(AttributeType.class, AttributeType.DEFAULT_ELEMENT_NAME);
        attribute.setAttributeID(id);
        attribute.setDataType(STRING_TYPE);
        AttributeValueType attributeValue = (AttributeValueType) create(AttributeValueType.class,
                AttributeValueType.DEFAULT_ELEMENT_NAME);
        attributeValue.setValue(value);
        attribute.getAttributeValues().add(attributeValue);
        return attribute;
    }

    public static String printXMLObject(XMLObject object) {
        try {
            return XMLHelper.prettyPrintXML(Configuration.getMarshallerFactory().getMarshaller(object).marshall(object));
        } catch (MarshallingException ex) {
            return String.valueOf(object);
        }
    }
}
