/*
 * Rewrites subject identifiers as they pass between two parties, using per-pair dictionaries from
 * config, and keeps a table linking pseudonyms to real ids for the whole process. A dictionary is
 * looked up with an AbstractMap.SimpleEntry key; SimpleEntry's equals and hashCode follow the
 * Map.Entry contract, so it matches stored entries that follow that contract and hold the same two
 * strings. A missing dictionary or an unknown id returns the subject id unchanged.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.impl.RandomIdentifierGenerator;

public class ID_Translator {
    
    /**
     * Static, so every instance shares one table, synchronized for the request threads that link
     * and look up at the same time. Nothing here removes entries, and linking a pseudonym again
     * replaces its earlier id.
     */
    private static Map<String, String> pseudonymLinker = Collections.synchronizedMap(new HashMap<>());
    
    private IdentityAggregator_Config config;
    Audit audit;   
    
    /**
     * Each call creates a new random identifier. It has no link to a real id until linkPseudonym
     * is called.
     */
    public static String generatePseudonym(){
        return new RandomIdentifierGenerator().generateIdentifier();
    }
    
    public static void linkPseudonym(String pseudonym, String id){
         pseudonymLinker.put(pseudonym, id);
    }
    
    /**
     * Returns null for a pseudonym that was never linked.
     */
    public static String getRealId(String pseudonym){
         return pseudonymLinker.get(pseudonym);
    }
    
    public ID_Translator(IdentityAggregator_Config config) {        
        this.config = config;
        this.audit = new Audit(ID_Translator.class.getName());
    }
    
    /**
     * Gets the audit transaction from the HTTP request and delegates.
     */
    public String translateRequestSubjectId(HttpServletRequest request, String issuer, String destination, String subjectId) {
        return translateRequestSubjectId(issuer, destination, subjectId, audit.getRequestTransaction(request));
    }
    
    public String translateRequestSubjectId(String issuer, String destination, String subjectId, Transaction transaction) {
        audit.audit(Audit.Level.INFO, transaction, Audit.AppLogEventId.ID_TRANSLATION_INFO, "Translating identities from " + issuer + " to " + destination);
        
        // The key is (issuer, destination) in that order, so the dictionary for A to B is separate
        // from the one for B to A.
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<>(issuer, destination);
        HashMap<String,String> identityDictionary = config.IdentityDictionariesMap.get(entry);
        
        if (identityDictionary == null) {
            audit.audit(Audit.Level.WARN, transaction, Audit.AppLogEventId.ID_TRANSLATION_ERROR, "No dictionary configured");
            return subjectId;
        }

        String translatedSubjectId;
        // Ids absent from the dictionary pass through unchanged; with {alice→u123}, alice becomes
        // u123 and bob stays bob.
        if (identityDictionary.containsKey(subjectId))
            translatedSubjectId = identityDictionary.get(subjectId);
        else {
            translatedSubjectId = subjectId;
        }

        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.ID_TRANSLATION_INFO, "[identity]" + subjectId + "=" + translatedSubjectId);
                
        return translatedSubjectId;
    }
    
    public String translateResponseSubjectId(HttpServletRequest request, String destination, String issuer, String  subjectId) {
        return translateResponseSubjectId(destination, issuer, subjectId, audit.getRequestTransaction(request));
    }

    /**
     * The key is (destination, issuer), matching the parameter order. Calling this method with the
     * same two values in the same positions as translateRequestSubjectId, e.g. (A, B), selects the
     * same (A, B) dictionary.
     */
    public String translateResponseSubjectId(String destination, String issuer, String subjectId, Transaction transaction) {
        audit.audit(Audit.Level.INFO, transaction, Audit.AppLogEventId.ID_TRANSLATION_INFO, "Translating identities from " + issuer + " to " + destination);
        
        Map.Entry<String, String> entry = new AbstractMap.SimpleEntry<>(destination, issuer);
        HashMap<String,String> identityDictionary = config.IdentityDictionariesMap.get(entry);
        
        if (identityDictionary == null) {
            audit.audit(Audit.Level.WARN, transaction, Audit.AppLogEventId.ID_TRANSLATION_ERROR, "No dictionary configured");
            return subjectId;
        }

        String translatedSubjectId;
        if (identityDictionary.containsKey(subjectId))
            translatedSubjectId = identityDictionary.get(subjectId);
        else {
            translatedSubjectId = subjectId;
        }

        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.ID_TRANSLATION_INFO, "[identity]" + subjectId + "=" + translatedSubjectId);
        
        return translatedSubjectId;
    }
}
