/*
 * Holds one provider's settings: id, URL, certificate path, and switches for signing, signature
 * checks, assertion encryption, assertion time checks, pseudonyms and new token generation. A
 * Provider is either built empty and filled through setters, or read from a DOM element whose id
 * attribute and child elements supply the values. Any value the element leaves out keeps the
 * default declared here.
 */
package eu.garrevel.identityaggregator.commons;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Provider {

    private String id;
    private String url;
    private String certPath;
    /**
     * Defaults: signing messages, checking signatures and checking assertion time are on, and the
     * other switches are off. These hold whenever the XML omits the matching element.
     */
    private boolean signMessages = true;
    private boolean checkSignatures = true;
    private boolean encryptAssertions = false;
    private boolean signOutcomingTokens = false;
    private boolean checkAssertionTime = true;
    private boolean usePseudonyms = false;
    private boolean generateNewTokens = false;

    public Provider() {
    
    }
    
    /**
     * Needs an id attribute on item, since getNamedItem returns null for a missing one and
     * getNodeValue then throws NullPointerException. Child names are matched exactly and
     * case-sensitively. Unknown names, text nodes and comment nodes are ignored. If an element
     * repeats, the later one wins.
     */
    public Provider(Node item, String BASEPATH) {
        id = item.getAttributes().getNamedItem("id").getNodeValue();
        NodeList nodeList = item.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            String name = n.getNodeName();
            if (name.equals("CertPath")) {
                certPath = n.getTextContent();
                // Relative paths are resolved against BASEPATH
                if (!certPath.startsWith("/")) {
                    // BASEPATH is prefixed as is, so it needs its own trailing separator. For
                    // example, "/etc/app/" plus "certs/p.pem" gives "/etc/app/certs/p.pem".
                    certPath = BASEPATH + certPath;
                }
            } else if (name.equals("URL")) {
                url = n.getTextContent();
            } else if (name.equals("SignMessages")) {
                // parseBoolean returns true only for "true" in any letter case. Any other text,
                // including padded " true", gives false and replaces a true default.
                signMessages = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("CheckSignatures")) {
                checkSignatures = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("EncryptAssertions")) {
                encryptAssertions = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("SignOutcomingTokens")) {
                signOutcomingTokens = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("CheckAssertionTime")) {
                checkAssertionTime = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("GenerateNewTokens")) {
                generateNewTokens = Boolean.parseBoolean(n.getTextContent());
            } else if (name.equals("UsePseudonyms")) {
                usePseudonyms = Boolean.parseBoolean(n.getTextContent());
            }
        }
    }

    public boolean isCheckAssertionTime() {
        return checkAssertionTime;
    }

    public void setCheckAssertionTime(boolean checkAssertionTime) {
        this.checkAssertionTime = checkAssertionTime;
    }

    public boolean isCheckSignatures() {
        return checkSignatures;
    }

    public void setCheckSignatures(boolean checkSignatures) {
        this.checkSignatures = checkSignatures;
    }

    public boolean isEncryptAssertions() {
        return encryptAssertions;
    }

    public void setEncryptAssertions(boolean encryptAssertions) {
        this.encryptAssertions = encryptAssertions;
    }

    public boolean isSignMessages() {
        return signMessages;
    }

    public void setSignMessages(boolean signResponse) {
        this.signMessages = signResponse;
    }

    public boolean isSignOutcomingTokens() {
        return signOutcomingTokens;
    }

    public void setSignOutcomingTokens(boolean signAssertion) {
        this.signOutcomingTokens = signAssertion;
    }

    public boolean isGenerateNewTokens() {
        return generateNewTokens;
    }

    public void setGenerateNewTokens(boolean changeAssertionID) {
        this.generateNewTokens = changeAssertionID;
    }

    public boolean isUsePseudonyms() {
        return usePseudonyms;
    }

    public void setUsePseudonyms(boolean changePseudonyms) {
        this.usePseudonyms = changePseudonyms;
    }

    public String getCertPath() {
        return certPath;
    }

    /**
     * Stores the path as given, with none of the BASEPATH resolution the XML constructor applies.
     */
    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    /**
     * Built from a node, the id comes from its id attribute. The no-argument constructor leaves
     * id, url and certPath null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
