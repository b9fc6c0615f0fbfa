/*
 * Holds a SAML assertion and turns every attribute in every attribute statement into an Attribute
 * wrapper. The assertion comes either from SAMLUtil.cloneAssertion on a given object or from
 * parsing a string. In both cases it is stored through the inherited setAssertion and read back
 * through the inherited assertion field.
 */
package eu.garrevel.identityaggregator.commons;

import eu.garrevel.commons.SAMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.util.AttributeMap;

public class AttributeToken extends Token {

    /**
     * Stores the result of SAMLUtil.cloneAssertion rather than the passed object.
     */
    public AttributeToken(Assertion assertion) throws XMLParserException, UnmarshallingException {
        setAssertion(SAMLUtil.cloneAssertion(assertion));
    }
    
    /**
     * The parsed object is cast to Assertion, so a string whose root parses to another type throws
     * ClassCastException.
     */
    public AttributeToken(String assertion) throws UnmarshallingException, XMLParserException {
        setAssertion((Assertion) SAMLUtil.stringToSAML(assertion));
    }

    /**
     * The result lists attributes statement by statement, in the order each statement holds them.
     * It is empty when the assertion has no attribute statements.
     */
    public List<Attribute> getAttributes() {

        List<Attribute> attributes = new ArrayList<Attribute>();

        Iterator<AttributeStatement> it = assertion.getAttributeStatements().iterator();
        while (it.hasNext()) {
            AttributeStatement attributeStatement = it.next();

            Iterator<org.opensaml.saml2.core.Attribute> it2 = attributeStatement.getAttributes().iterator();
            while (it2.hasNext()) {
                org.opensaml.saml2.core.Attribute attribute = it2.next();

                Attribute attr = null;

                Map<String, String> unknownAttributes = null;

                // Unknown XML attributes are keyed by local part only, so two with the same local
                // name in different namespaces collapse to one entry. If the map is null, null is
                // passed on as the extended info.
                AttributeMap samlUnknownAttributes = attribute.getUnknownAttributes();
                if (samlUnknownAttributes != null) {
                    unknownAttributes = new HashMap<String, String>();
                    for (java.util.Map.Entry<QName, String> samlUnknownAttribute : samlUnknownAttributes.entrySet()) {
                        unknownAttributes.put(samlUnknownAttribute.getKey().getLocalPart(), samlUnknownAttribute.getValue());
                    }
                }

                // Only the first attribute value is kept. get(0) on an attribute with no values
                // throws IndexOutOfBoundsException.
                attr = new Attribute(attribute.getName(), attribute.getFriendlyName(), unknownAttributes, attribute.getAttributeValues().get(0));

                attributes.add(attr);
            }
        }
        return attributes;
    }
}
