/*
 * Loads the client settings from an XML properties file into public fields that Audit and other
 * client code read. Each key in the file is handed to setProperty, which resolves relative values
 * of keys containing _PATH against BASEPATH and copies recognized keys into fields; unknown keys
 * are ignored. The RELYING_PARTY_FILE_PATH key also parses the relying-party file and fills
 * Providers from its RP elements.
 */
package eu.garrevel.identityaggregator.client;

import eu.garrevel.identityaggregator.commons.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class ClientConfig {
    
    /**
     * Kept after loading so that setProperty can read BASEPATH from it, whatever order the keys
     * are visited in.
     */
    protected Properties properties = null;
    public String BASEPATH;
    public String GARREVEL_CLIENT_ID;
    public String GARREVEL_CLIENT_DOMAIN;
    public String GARREVEL_IA_ID;
    public String GARREVEL_ORIGIN_ISSUER;
    public String API_PKCS12_PATH;
    public String API_PKCS12_PASSWORD;
    public String API_PKCS12_CERT_ALIAS;
    public String API_PRIVATE_KEY_PASSWORD;
    public String RELYING_PARTY_FILE_PATH;
    public boolean ENABLE_LOG_TO_AUDIT_SYSTEM = false;
    public String AUDIT_SERVER_CONFIG_PATH;
    public String RESPONSE_URL;
    public String LOG_CONFIG_PATH;
    /**
     * Default template path, used when the file has no TEMPLATE key; it is never prefixed with
     * BASEPATH because the key does not contain _PATH.
     */
    public String TEMPLATE = "/templates/saml2-post-simplesign-binding.vm";
    /**
     * Relying-party providers keyed by Provider.getId; a later RP element with the same id
     * replaces the earlier one.
     */
    public Map<String,Provider> Providers = new HashMap<String,Provider>();

    ClientConfig(String configFilePath) throws IOException, XMLParserException {
        loadConfigFile(configFilePath);
    }
    
    protected void loadConfigFile(String configFilePath) throws IOException, XMLParserException {
        // Any IOException, including a missing config or relying-party file, is logged at SEVERE
        // and rethrown, as XMLParserException propagates to the caller.
        try {
            properties = new Properties();
            // loadFromXML expects the java.util.Properties XML format, in which entry elements
            // carry a key attribute.
            properties.loadFromXML(new FileInputStream(configFilePath));
            Enumeration<Object> keys = properties.keys();
            while (keys.hasMoreElements()) {
                String actual = (String) keys.nextElement();
                setProperty(actual, properties.getProperty(actual));
            }
        } catch (IOException ex) {
            Logger.getLogger(ClientConfig.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    protected void setProperty(String current, String property) throws IOException, XMLParserException {
        if (current.equals("BASEPATH")) {
            BASEPATH = property;
        }
        // The concatenation adds no separator, so BASEPATH needs a trailing slash: with BASEPATH
        // /opt/app/, the value conf/log4j.properties becomes /opt/app/conf/log4j.properties.
        // Values starting with / are kept as they are.
        if (current.contains("_PATH") && !property.startsWith("/")) {
            property = properties.getProperty("BASEPATH") + property;
        }
        if (current.equals("GARREVEL_CLIENT_ID")) {
            this.GARREVEL_CLIENT_ID = property;
        }
        if (current.equals("GARREVEL_CLIENT_DOMAIN")) {
            this.GARREVEL_CLIENT_DOMAIN = property;
        }
        if (current.equals("GARREVEL_IA_ID")) {
            this.GARREVEL_IA_ID = property;
        }
        if (current.equals("GARREVEL_ORIGIN_ISSUER")) {
            this.GARREVEL_ORIGIN_ISSUER = property;
        }
        if (current.equals("API_PKCS12_PATH")) {
            this.API_PKCS12_PATH = property;
        }
        if (current.equals("API_PKCS12_PASSWORD")) {
            this.API_PKCS12_PASSWORD = property;
        }
        if (current.equals("API_PKCS12_CERT_ALIAS")) {
            this.API_PKCS12_CERT_ALIAS = property;
        }
        if (current.equals("API_PRIVATE_KEY_PASSWORD")) {
            this.API_PRIVATE_KEY_PASSWORD = property;
        }
        if (current.equals("LOG_CONFIG_PATH")) {
            LOG_CONFIG_PATH = property;
        }
        if (current.equals("RESPONSE_URL")) {
            RESPONSE_URL = property;
        }
        if (current.equals("TEMPLATE")) {
            TEMPLATE = property;
        }
        // The path has already been prefixed above, so a relative relying-party file resolves
        // under BASEPATH before it is opened.
        if (current.equals("RELYING_PARTY_FILE_PATH")) {
            RELYING_PARTY_FILE_PATH = property;
            BasicParserPool parserPool = new BasicParserPool();
            FileInputStream inputStream = new FileInputStream(property);
            Document document = parserPool.parse(inputStream);
            inputStream.close();
            // getElementsByTagName finds RP elements at any depth in document order, and each one
            // is built into a Provider using the BASEPATH.
            NodeList nodeList = document.getElementsByTagName("RP");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Provider provider = new Provider(nodeList.item(i), properties.getProperty("BASEPATH"));
                this.Providers.put(provider.getId(), provider);
            }
        }
        if (current.equals("ENABLE_LOG_TO_AUDIT_SYSTEM")) {
            // parseBoolean gives true only for the word true in any letter case; any other value
            // leaves audit-system logging off.
            ENABLE_LOG_TO_AUDIT_SYSTEM = Boolean.parseBoolean(property);
        }
        if (current.equals("AUDIT_SERVER_CONFIG_PATH")) {
            AUDIT_SERVER_CONFIG_PATH = property;
        }
    }
}
