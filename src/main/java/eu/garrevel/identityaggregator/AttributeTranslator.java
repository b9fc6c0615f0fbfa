/*
 * Rewrites attribute ids between two parties using dictionaries from the configuration, keyed by
 * the (from, to) pair of names. The request direction looks up (issuer, destination) and the
 * response direction looks up (destination, issuer), so each direction needs its own dictionary.
 * The overloads that take an HttpServletRequest only get the audit transaction from it and
 * delegate.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.Attribute;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AttributeTranslator {

    /**
     * AttributeDictionariesMap maps a pair of names to a dictionary from old attribute id to new
     * attribute id.
     */
    IdentityAggregator_Config config;
    Audit audit;

    public AttributeTranslator(IdentityAggregator_Config config){
        this.config = config;
        this.audit = new Audit(AttributeTranslator.class.getName());
    }

    /**
     * Applies rules defined in attribute dictionary for translating attributes between two (domain/idp)
     *
     * @param request
     * @param issuer
     * @param destination
     * @param attributes
     * @param subjectId
     * @return the list of translated attributes
     */
    public List<Attribute> translateRequestAttributes(HttpServletRequest request, String issuer, String destination,
                                               List<Attribute> attributes, String subjectId) {
        return translateRequestAttributes(issuer, destination, attributes, subjectId, audit.getRequestTransaction(request));
    }

    public List<Attribute> translateRequestAttributes(String issuer, String destination, List<Attribute> attributes, String subjectId, Transaction transaction) {
        audit.audit(Audit.Level.INFO, transaction, Audit.AppLogEventId.ATTRIBUTE_TRANSLATION_INFO, "Translating attributes from "+issuer +" to "+destination);
        // SimpleEntry's equals and hashCode follow the Map.Entry contract, so this freshly built
        // pair finds a stored key made of the same two strings.
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(issuer, destination);
        HashMap<String, String> attributeDictionary = config.AttributeDictionariesMap.get(entry);

        // With no dictionary, the same list instance comes back untranslated, not a copy.
        if (attributeDictionary==null) {
            audit.audit(Audit.Level.WARN, transaction, Audit.AppLogEventId.ATTRIBUTE_TRANSLATION_ERROR, "No dictionary configured");
            return attributes;
        }

        List<Attribute> translatedAttributes = new ArrayList<Attribute>();

        for (Attribute attribute : attributes) {
            String attributeId = attribute.getId();
            Attribute translatedAttribute;
            // A mapped id yields a new Attribute with the new id and the same friendly name,
            // extended info and value; for example, a dictionary {"a" -> "b"} turns id "a" into
            // "b". Unmapped attributes are passed through as the same object.
            if (attributeDictionary.containsKey(attributeId))
                translatedAttribute= new Attribute(attributeDictionary.get(attributeId),
                                                attribute.getFriendlyName(),
                                                attribute.getExtendedInfo(),
                                                attribute.getXMLObjectValue());
            else translatedAttribute = attribute;

            // Every attribute is audited, including unchanged ones, whose old and new ids are then
            // equal.
            audit.audit_ATTR_TRANSLATION(Audit.Level.INFO, transaction, attribute.getId(), translatedAttribute.getId(), subjectId);

            translatedAttributes.add(translatedAttribute);
        }
            return translatedAttributes;
    }

    public List<Attribute> translateResponseAttributes(HttpServletRequest request, String destination, String issuer, List<Attribute> attributes, String subjectId){
        return translateResponseAttributes(destination, issuer, attributes, subjectId, audit.getRequestTransaction(request));
    }

    /**
     * Mirrors the request translation, but destination comes first here and is the source side of
     * the lookup key.
     */
    public List<Attribute> translateResponseAttributes(String destination, String issuer, List<Attribute> attributes, String subjectId, Transaction transaction){
        audit.audit(Audit.Level.INFO, transaction, Audit.AppLogEventId.ATTRIBUTE_TRANSLATION_INFO, "Translating attributes from "+destination +" to "+issuer);
        // The key order is swapped relative to the request direction, so (destination, issuer)
        // needs its own entry in the dictionaries map.
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<String, String>(destination, issuer);
        HashMap<String, String> attributeDictionary = config.AttributeDictionariesMap.get(entry);

        if (attributeDictionary==null) {
            audit.audit(Audit.Level.WARN, transaction, Audit.AppLogEventId.ATTRIBUTE_TRANSLATION_ERROR, "No dictionary configured");
            return attributes;
        }

        List<Attribute> translatedAttributes = new ArrayList<Attribute>();
        for  (Attribute attribute: attributes) {
            Attribute translatedAttribute;
            if (attributeDictionary.containsKey(attribute.getId()))
                translatedAttribute = new Attribute(attributeDictionary.get(attribute.getId()),
                                                    attribute.getFriendlyName(),
                                                    attribute.getExtendedInfo(),
                                                    attribute.getXMLObjectValue());
            else translatedAttribute=attribute;
           
            audit.audit_ATTR_TRANSLATION(Audit.Level.INFO, transaction, attribute.getId(), translatedAttribute.getId(), subjectId);

            translatedAttributes.add(translatedAttribute);

        }
        return translatedAttributes;
    }
}
