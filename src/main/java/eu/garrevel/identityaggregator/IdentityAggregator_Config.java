/*
 * Loads an XML properties file into public settings fields and, for a few keys, parses the XML
 * file each one names into lookup tables. loadConfigFile reads every key and hands each one to
 * setProperty. setProperty resolves relative "_PATH" values against BASEPATH and stores the value.
 * For the relying-party, attribute-translator, identity-translator and WAYF keys it also parses
 * the named file at once into Providers, the dictionary maps or the WAYF maps. Keys arrive in
 * Properties enumeration order rather than file order, so BASEPATH is always read from the loaded
 * Properties, not from the field.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IdentityAggregator_Config  {
	
	/**
	 * Holds the raw loaded properties and stays null until loadConfigFile runs; setProperty reads
	 * BASEPATH from here.
	 */
	private Properties properties = null;

	public String BASEPATH;
	public String ID;
	public String ORGANIZATION;
	public String CONTACT_INFO;
	public String DOMAIN;
	public String GARREVEL_AUTHP_URL;
	public String GARREVEL_ATTRP_URL;
	public String GARREVEL_AUTHZ_URL;               

	/**
	 * These defaults apply when a key is absent. A present boolean key goes through
	 * Boolean.parseBoolean, so any value other than "true" in any letter case, such as "yes",
	 * yields false.
	 */
	public boolean AUTO_AUTHENTICATION = false;
	public boolean USE_INTERNAL_WAYF = true;
	public String LOG_CONFIG_PATH;
	public String RELYING_PARTY_FILE_PATH;
	public String WAYF_CONFIG_FILE_PATH;
	public String WAYF_URL;
	public boolean WAYF_SAVE_ORIGIN_IN_SESSION;
	public String ATTRIBUTE_TRANSLATOR_FILE_PATH;
	public String IDENTITY_TRANSLATOR_FILE_PATH;
	public String API_PKCS12_PATH;
	public String API_PKCS12_PASSWORD;
	public String API_PKCS12_CERT_ALIAS;
	public String API_PRIVATE_KEY_PASSWORD;
	public String IACONNECTOR_IMPL_CLASS;
	public String IACONNECTOR_CONFIG_FILE_PATH;
	public boolean ENABLE_AUDIT_SYSTEM = true;
	public boolean DISABLE_MSG_CORRELATION_AUDIT = false;
	public boolean ENABLE_LOG_TO_AUDIT_SYSTEM = false;
	public  String AUDIT_SERVER_CONFIG_PATH;
	public String USER_CONSENT_DISPATCHER;
	
	/**
	 * PDPFactory compares this with "internal" ignoring case; any other value, this default
	 * included, selects the policy-management PDP.
	 */
	public String POLICY_MANAGER = "garrevel";//can be: garrevel|internal
	public String POLICY_MGR_CONFIG_FILE_PATH;
	public boolean ENABLE_TRUST_POLICIES;
        
	
	//e-mail parameters
	public String MAIL_SMTP_HOST;
	public String MAIL_SMTP_PORT;
	public boolean MAIL_USE_SSL;
	public String MAIL_AUTHENTICATION_USER;
	public String MAIL_AUTHENTICATION_PASSWORD;
	public String MAIL_FROM_ADDRESS;
	public String NOTIFICATION_MAIL_SUBJECT;
	public String NOTIFICATION_MAIL_TEMPLATE_PATH;
	
        //WAYF parameters
        public Map<String, WAYFDestination> WAYF_route = new HashMap<String, WAYFDestination>();
        /**
         * Maps a service name to every destination listing that service; a destination with
         * several services appears under each of them.
         */
        public Map<String, List<WAYFDestination>> WAYF_outgoingDestinations = new HashMap<String, List<WAYFDestination>>();
        public Map<String, List<WAYFDestination>> WAYF_incomingDestinations = new HashMap<String, List<WAYFDestination>>();
        public List<String> WAYF_internalRelyingParties = new ArrayList<String>();

	/**
	 * Keyed by Provider.getId(); a later RP element with the same id replaces the earlier one.
	 */
	public Map<String, Provider> Providers = new HashMap<String, Provider>();
	
	/**
	 * Keyed by an (origin, target) pair. AbstractMap.SimpleEntry compares by key and value, so a
	 * fresh SimpleEntry(origin, target) finds the map. Each pair also has a reverse pair mapping
	 * the other way.
	 */
	public HashMap<Map.Entry<String, String> , HashMap<String, String>> AttributeDictionariesMap = new HashMap<Map.Entry<String, String> , HashMap<String, String>>();
	public HashMap<String, List<String>> AttributeGroupMap = new HashMap<String, List<String>>();
	public HashMap<Map.Entry<String, String> , HashMap<String, String>> IdentityDictionariesMap = new HashMap<Map.Entry<String, String> , HashMap<String, String>>();
	
	
	/**
	 * Loads at once, so a constructed instance is already filled, subject to the error rules of
	 * loadConfigFile.
	 */
	public IdentityAggregator_Config(String configFilePath) throws Exception {         
		loadConfigFile(configFilePath);
	}
	
	/**
	 * Builds an instance with nothing loaded; a subclass using this must call loadConfigFile
	 * itself before the fields or getProperties carry values.
	 */
	protected IdentityAggregator_Config(){
		
	}
	
	/**
	 * Replaces the Properties object, then applies each key. An IOException, whether it comes from
	 * the main file or from opening a file named by a key, is logged at SEVERE and rethrown, like
	 * any other exception such as an XML parse error.
	 */
	protected void loadConfigFile(String configFilePath) throws Exception {
		properties = new Properties();
		try {                    
			properties.loadFromXML(new FileInputStream(configFilePath));
			// The order in which keys are applied is the hash table's, not the file's.
			for(Enumeration<Object> keys = properties.keys(); keys.hasMoreElements(); ){
				String actual = (String) keys.nextElement();
				setProperty(actual, properties.getProperty(actual));
			}
		} catch (IOException ex) {
			Logger.getLogger(IdentityAggregator_Config.class.getName()).log(Level.SEVERE, null, ex);
			throw ex;
		}
	}
	
	/**
	 * Each branch is an independent equals test, so unknown keys fall through and remain only in
	 * properties.
	 */
	protected void setProperty(String current, String property) throws Exception {
		if (current.equals("BASEPATH")) {
			BASEPATH = property;
		}
                // relative paths are resolved against BASEPATH
                if (current.contains("_PATH") && ! property.startsWith("/")){
			// Only a leading "/" counts as absolute, and BASEPATH is prefixed with no separator
			// added: BASEPATH "/opt/ia/" and "conf/rp.xml" give "/opt/ia/conf/rp.xml". The test
			// matches any key containing "_PATH" and runs before the value is stored.
			property = properties.getProperty("BASEPATH") + property;
		}
                if (current.equals("ID")) {
			ID = property;
		}
                if (current.equals("ORGANIZATION")) {
			ORGANIZATION = property;
		}
                if (current.equals("CONTACT_INFO")) {
			CONTACT_INFO = property;
		}
                if (current.equals("DOMAIN")) {
			DOMAIN = property;
		}
                if (current.equals("GARREVEL_AUTHP_URL")) {
			GARREVEL_AUTHP_URL = property;
		}
                if (current.equals("GARREVEL_ATTRP_URL")) {
			GARREVEL_ATTRP_URL = property;
		}
                if (current.equals("GARREVEL_AUTHZ_URL")) {
			GARREVEL_AUTHZ_URL = property;
		}
                
		if (current.equals("LOG_CONFIG_PATH")) {
			LOG_CONFIG_PATH = property;
		}
		// The WAYF_CONFIG_FILE_PATH branch also sets WAYF_URL from the WAYF file, so when both
		// keys are present, the key applied last decides the value.
		if (current.equals("WAYF_URL")) {
			WAYF_URL = property;
		}
		if (current.equals("AUTO_AUTHENTICATION")) {
	        AUTO_AUTHENTICATION = Boolean.parseBoolean(property);
		}	
		if (current.equals("USE_INTERNAL_WAYF")) {
		    USE_INTERNAL_WAYF = Boolean.parseBoolean(property);
		}	
		
		if (current.equals("API_PKCS12_PATH")) {
			API_PKCS12_PATH = property;
		}
		if (current.equals("API_PKCS12_PASSWORD")) {
			API_PKCS12_PASSWORD = property;
		}
		if (current.equals("API_PKCS12_CERT_ALIAS")) {
			API_PKCS12_CERT_ALIAS = property;
		}
		if (current.equals("API_PRIVATE_KEY_PASSWORD")) {
			API_PRIVATE_KEY_PASSWORD = property;
		}
		if (current.equals("IACONNECTOR_IMPL_CLASS")) {
			IACONNECTOR_IMPL_CLASS = property;
		}	
		if (current.equals("IACONNECTOR_CONFIG_FILE_PATH")) {
			IACONNECTOR_CONFIG_FILE_PATH = property;
		}	
		if (current.equals("RELYING_PARTY_FILE_PATH")) {
			RELYING_PARTY_FILE_PATH = property;
		
			BasicParserPool b = new BasicParserPool();
			FileInputStream in = null;
			Document doc = null;
	        in = new FileInputStream(property);
			doc = b.parse(in);
			in.close();
			NodeList providerNodeList;
			
            // Each RP element becomes a Provider, which also receives BASEPATH, and is indexed by
            // its id.
            providerNodeList = doc.getElementsByTagName("RP");
			for (int i = 0; i < providerNodeList.getLength(); i++) {
				Provider provider = new Provider (providerNodeList.item(i), properties.getProperty("BASEPATH"));
				Providers.put(provider.getId(), provider);
			}
		}

    	if (current.equals("ENABLE_AUDIT_SYSTEM")) {
    		ENABLE_AUDIT_SYSTEM = Boolean.parseBoolean(property);
		}
    	if (current.equals("DISABLE_MSG_CORRELATION_AUDIT")) {
    		DISABLE_MSG_CORRELATION_AUDIT = Boolean.parseBoolean(property);
		}
    	if (current.equals("ENABLE_LOG_TO_AUDIT_SYSTEM")) {
    		ENABLE_LOG_TO_AUDIT_SYSTEM = Boolean.parseBoolean(property);
		}
        
        if (current.equals("AUDIT_SERVER_CONFIG_PATH")) {
        	AUDIT_SERVER_CONFIG_PATH = property;
		}
        if (current.equals("USER_CONSENT_DISPATCHER")){
            this.USER_CONSENT_DISPATCHER = property;
        }

		if (current.equals("POLICY_MANAGER")) {
			POLICY_MANAGER = property;
		}
		if (current.equals("POLICY_MGR_CONFIG_FILE_PATH")) {
			POLICY_MGR_CONFIG_FILE_PATH = property;
		}
		if (current.equals("ENABLE_TRUST_POLICIES")) {
			ENABLE_TRUST_POLICIES = Boolean.parseBoolean(property);
		}

		if (current.equals("MAIL_SMTP_HOST")) {
			MAIL_SMTP_HOST = property;
		}
		if (current.equals("MAIL_SMTP_PORT")) {
			MAIL_SMTP_PORT = property;
		}
		if (current.equals("MAIL_USE_SSL")) {
			MAIL_USE_SSL = Boolean.parseBoolean(property);
		}
		if (current.equals("MAIL_AUTHENTICATION_USER")){
                        MAIL_AUTHENTICATION_USER = property;
                }   
		if (current.equals("MAIL_AUTHENTICATION_PASSWORD")){
                        MAIL_AUTHENTICATION_PASSWORD = property;
                }              
		if (current.equals("MAIL_FROM_ADDRESS")) {
			MAIL_FROM_ADDRESS = property;
		}
		if (current.equals("NOTIFICATION_MAIL_SUBJECT")) {
			NOTIFICATION_MAIL_SUBJECT = property;
		}
		if (current.equals("NOTIFICATION_MAIL_TEMPLATE_PATH")) {
			NOTIFICATION_MAIL_TEMPLATE_PATH = property;
		}
		
		
		
		if (current.equals("ATTRIBUTE_TRANSLATOR_FILE_PATH")) {
			ATTRIBUTE_TRANSLATOR_FILE_PATH = property;

			BasicParserPool b = new BasicParserPool();
			FileInputStream in = null;
			Document doc = null;

			in = new FileInputStream(property);
			doc = b.parse(in);
			in.close();
			Map.Entry<String, String> mapEntry;
			Map.Entry<String, String> revMapEntry;
			NodeList nnl = null;
			nnl = doc.getElementsByTagName("ATTRIBUTE_DICTIONARY");
			int len = nnl.getLength();
			for (int i = 0; i < len; i++) {
				// getNamedItem returns null when the attribute is absent, so a dictionary without
				// origin or target fails with a NullPointerException that propagates out of
				// loading.
				String origin = nnl.item(i).getAttributes().getNamedItem("origin").getNodeValue();
				String target = nnl.item(i).getAttributes().getNamedItem("target").getNodeValue();
				// Two maps are registered per dictionary, one per direction: for origin "A" and
				// target "B", key (A,B) maps origin names to target names and key (B,A) maps them
				// back. A repeated pair replaces the earlier maps, and when origin equals target
				// the reverse map replaces the forward one.
				mapEntry = new AbstractMap.SimpleEntry<String, String>(origin, target);
				HashMap<String, String> AttrDictionary = new HashMap<String, String>();

				revMapEntry = new AbstractMap.SimpleEntry<String, String>(target, origin);
				HashMap<String, String> AttrDictionary2 = new HashMap<String, String>();
				AttributeDictionariesMap.put(mapEntry, AttrDictionary);
				AttributeDictionariesMap.put(revMapEntry, AttrDictionary2);
					
				NodeList attrNodeList = ((Element) nnl.item(i)).getElementsByTagName("ATTRIBUTE");
				for (int j=0; j<attrNodeList.getLength(); j++) {

					String originId = attrNodeList.item(j).getAttributes().getNamedItem("originAttr").getNodeValue();
					String targetId = attrNodeList.item(j).getAttributes().getNamedItem("targetAttr").getNodeValue();
					// Both directions are filled in step. originAttr "mail" with targetAttr
					// "email" gives "mail"→"email" forward and "email"→"mail" reverse; a repeated
					// id keeps its last mapping.
					AttrDictionary.put(originId, targetId);
					AttrDictionary2.put(targetId, originId);
				}		
			}
			
			// read attribute group elements
			nnl = doc.getElementsByTagName("ATTRIBUTE_GROUP");
			len = nnl.getLength();
			for (int i=0; i<len; i++){
				
				// The grouping is stored inverted, keyed by attribute id with the group ids as
				// values. A list is created on first sight of an id, and a group id is appended
				// each time the pair is seen.
				String groupId = nnl.item(i).getAttributes().getNamedItem("id").getNodeValue();
				NodeList attrList = ((Element) nnl.item(i)).getElementsByTagName("ATTRIBUTE_NAME");
				
				for (int j=0; j<attrList.getLength(); j++){
                                        String attrId = attrList.item(j).getAttributes().getNamedItem("id").getNodeValue();
					if (!AttributeGroupMap.containsKey(attrId)){
	                                    AttributeGroupMap.put(attrId, new ArrayList<String>()); 
					}
					List<String> groupList = AttributeGroupMap.get(attrId);
					groupList.add(groupId);
					
				}
			}		
		}

		if (current.equals("IDENTITY_TRANSLATOR_FILE_PATH")) {
			IDENTITY_TRANSLATOR_FILE_PATH = property;

			BasicParserPool b = new BasicParserPool();
			FileInputStream in = null;
			Document doc = null;

			in = new FileInputStream(property);
			doc = b.parse(in);
			in.close();
			Map.Entry<String, String> mapEntry;
			Map.Entry<String, String> revMapEntry;
			NodeList nnl = null;
			nnl = doc.getElementsByTagName("IDENTITY_DICTIONARY");
			int len = nnl.getLength();
			for (int i = 0; i < len; i++) {
				String origin = nnl.item(i).getAttributes().getNamedItem("origin").getNodeValue();
				String target = nnl.item(i).getAttributes().getNamedItem("target").getNodeValue();
				// Uses the same two-direction layout as the attribute dictionaries, built from
				// IDENTITY_DICTIONARY elements and the originID and targetID attributes of
				// IDENTITY elements.
				mapEntry = new AbstractMap.SimpleEntry<String, String>(origin, target);
				HashMap<String, String> AttrDictionary = new HashMap<String, String>();

				revMapEntry = new AbstractMap.SimpleEntry<String, String>(target, origin);
				HashMap<String, String> AttrDictionary2 = new HashMap<String, String>();
				IdentityDictionariesMap.put(mapEntry, AttrDictionary);
				IdentityDictionariesMap.put(revMapEntry, AttrDictionary2);

				NodeList attrNodeList = ((Element) nnl.item(i)).getElementsByTagName("IDENTITY");
				for (int j=0; j<attrNodeList.getLength(); j++) {

					String originId = attrNodeList.item(j).getAttributes().getNamedItem("originID").getNodeValue();
					String targetId = attrNodeList.item(j).getAttributes().getNamedItem("targetID").getNodeValue();
					AttrDictionary.put(originId, targetId);
					AttrDictionary2.put(targetId, originId);
				}
			}
		}

                if (current.equals("WAYF_CONFIG_FILE_PATH")) {
			WAYF_CONFIG_FILE_PATH = property;


			BasicParserPool b = new BasicParserPool();
			FileInputStream in = null;
			Document doc = null;

			in = new FileInputStream(property);
			doc = b.parse(in);
			in.close();

                        XPath xPath = XPathFactory.newInstance().newXPath();
                        // XPath string evaluation yields an empty string for a missing element, so
                        // an absent url sets WAYF_URL to "" and an absent saveOriginInSession
                        // gives false.
                        WAYF_URL = xPath.evaluate("/wayfConfig/url", doc);
                        WAYF_SAVE_ORIGIN_IN_SESSION = Boolean.parseBoolean(xPath.evaluate("/wayfConfig/saveOriginInSession", doc));
                        NodeList outgoingDestinations = (NodeList) xPath.evaluate("/wayfConfig/outgoingDestinations/destination", doc, XPathConstants.NODESET);
                        // Outgoing destinations load before incoming ones, and both also register
                        // in the shared WAYF_route.
                        this.addWAYFDestinations(WAYF_outgoingDestinations,  outgoingDestinations);
                        NodeList incomingDestinations = (NodeList) xPath.evaluate("/wayfConfig/incomingDestinations/destination", doc, XPathConstants.NODESET);
                        this.addWAYFDestinations(WAYF_incomingDestinations, incomingDestinations);
                        NodeList internalRelyingParties = (NodeList) xPath.evaluate("/wayfConfig/internalRelyingParties/internalRP", doc, XPathConstants.NODESET);
                        for (int i = 0; i < internalRelyingParties.getLength(); i++) {
                            // Each internalRP contributes its text content; entries are appended,
                            // so duplicates are kept.
                            this.WAYF_internalRelyingParties.add(internalRelyingParties.item(i).getTextContent());
                        }
		}

	} 

        /**
         * Builds one WAYFDestination per node from its id attribute and its name and route
         * children. It indexes the destination under each service it lists in the given map and
         * registers it in WAYF_route by id. A destination with no services appears only in
         * WAYF_route, and a missing id attribute gives an empty-string key.
         */
        private void addWAYFDestinations(Map<String, List<WAYFDestination>> wayfDestinations, NodeList domDestinations) throws XPathExpressionException {
            XPath xPath = XPathFactory.newInstance().newXPath();
            for (int i = 0; i < domDestinations.getLength(); i++) {
                Node domDestination = domDestinations.item(i);
                WAYFDestination destination = new WAYFDestination();
                String destinationId = xPath.evaluate("@id", domDestination);
                destination.setId(destinationId);
                destination.setName(xPath.evaluate("name", domDestination));
                destination.setRoute(xPath.evaluate("route", domDestination));
                
                NodeList services = (NodeList) xPath.evaluate("services/service", domDestination, XPathConstants.NODESET);
                for (int j = 0; j < services.getLength(); j++) {
                    String service = services.item(j).getTextContent();
                    destination.addService(service);
                    // A service's list is created on first use; one destination object is shared
                    // by all of its service lists.
                    List<WAYFDestination> serviceDestinations = wayfDestinations.get(service);
                    if (serviceDestinations == null) {
                        serviceDestinations = new ArrayList<WAYFDestination>();
                        wayfDestinations.put(service, serviceDestinations);
                    }
                    serviceDestinations.add(destination);
                }

                WAYF_route.put(destinationId, destination);
            }
        }
        
	/**
	 * Returns the Properties field itself, holding every loaded key including those setProperty
	 * ignores; it is null before loadConfigFile.
	 */
	protected Properties getProperties() {
		return properties;
	}
	
}
