package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.DefaultBootstrap;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.RequestAbstractType;

/**
 *
 * This class represents the request processor module of the Identity Aggregator
 */
public class IARequestProcessor {

    protected IdentityAggregator_Config config;
    protected ID_Discovery idDiscovery;
    protected AuthzProvider authzProvider;
    protected Audit audit;
    protected AttributeTranslator attributeTranslator;
    protected TrustManager trustManager;
    protected ID_Translator idTranslator;
    
    /**
     * Returns the ID_Discovery object
     * @return ID_Discovery object 
     */
    public ID_Discovery getDiscovery() {
        return idDiscovery;
    }
    
    /**
     * Returns the AuthzProvider object
     * @return AuthzProvider object
     */
    public AuthzProvider getAuthzProvider() {
        return authzProvider;
    }

    /**
     * Returns the configuration of the Identity Aggregator
     * @return the configuration object
     */
    public IdentityAggregator_Config getConfig() {
        return config;
    }

    /**
     *  Returns the Audit service of the Identity Aggregator.
     * @return Audit service
     */
    public Audit getAudit() {
        return audit;
    }

    /**
     * Returns the Attribute Translator object of the Identity Aggregator
     * @return Attribute Translator object
     */
    public AttributeTranslator getAttributeTranslator() {
        return attributeTranslator;
    }

    /**
     * Constructor of the RequestProcessor
     * @param configFilePath
     * @param transaction
     * @throws Exception
     */
    public IARequestProcessor(String configFilePath, Transaction transaction) throws Exception{

        // Load IdentityAggregator configuration
        config = new IdentityAggregator_Config(configFilePath);
        init(transaction);
    }

    /**
     * Method used to process the SAML request that has been sent from a web-browser 
     * to the Identity Aggregator
     * @param request request
     * @return the request message, or null if no request could be processed
     */
    public RequestMessage processRequest(HttpServletRequest request) {
        SAMLMessageDecoder decoder = null;
        if (request.getMethod().equals("GET")) { //Employ the HTTPRedirectDeflateDecoder message decoder if the GET protocol is employed
            decoder = new HTTPRedirectDeflateDecoder();
        } else if (request.getMethod().equals("POST")) {
            decoder = new HTTPPostDecoder(); //Employ the HTTPPostDecoder message decoder if the POST protocol is employed
        } else {
            audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, "Request method not supported: " + request.getMethod());
            return null;
        }

        if (request.getParameter("SAMLRequest") != null) {
            try {
                RequestAbstractType samlRequest = (RequestAbstractType) SAMLUtil.decodeSAML(request,
                        decoder);

                audit.audit(Audit.Level.INFO, request, Audit.AppLogEventId.REQUEST_PROCESSING_INFO,
                        "SAMLRequest received:"
                        + SAMLUtil.SAMLtoString(samlRequest));
                SAMLRequestMessage requestMessage = new SAMLRequestMessage(samlRequest);

                String consumerService = request.getParameter("RelayState");

                if (consumerService == null && samlRequest instanceof AuthnRequest) {
                    consumerService = ((AuthnRequest) samlRequest).getAssertionConsumerServiceURL();
                }
                requestMessage.setConsumerServiceURL(consumerService);
                String statusCode = "urn:oasis:names:tc:SAML:2.0:status:Success";
                String statusMessage = null;
                //Validate the signature
                if (!trustManager.validateSign(request, samlRequest, samlRequest.getIssuer().getValue())) {
                    statusCode = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
                    statusMessage = "Signature not valid.";
                    audit.audit(Audit.Level.WARN, request, Audit.AppLogEventId.INVALID_SIGNATURE, "Cannot validate signature");
                }
                requestMessage.setStatusCode(statusCode);
                if (statusMessage != null) {
                    requestMessage.setStatusMessage(statusMessage);
                }
                audit.audit(Audit.Level.DEBUG, request, Audit.AppLogEventId.REQUEST_PROCESSING_INFO, "Consumer Service of received request = ["
                        + consumerService + "]");

                return requestMessage;
            } catch (Exception e) {
                audit.audit(Audit.Level.ERROR, request, Audit.AppLogEventId.REQUEST_PROCESSING_ERROR, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Method for the initialization of local data structures and services. E.g the modules of the Identity Aggregator
     * @param transaction
     * @throws Exception when a module or the SAML library cannot be initialized
     */
    protected void init(Transaction transaction) throws Exception {
        try {

            Audit.initAudit(config);
            audit = new Audit(IARequestProcessor.class.getName());
           
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO,"Instantiating ID_Discory module...");
            this.idDiscovery = new ID_Discovery(config);
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO,"Instantiating AuthzProvider module...");
            this.authzProvider = new AuthzProvider(config, transaction);
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO,"Instantiating AttributeTranslator module...");
            this.attributeTranslator = new AttributeTranslator(config);
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO,"Instantiating TrustManager module...");
            this.trustManager = new TrustManager(config);
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO,"Instantiating ID_Translator module...");
            this.idTranslator = new ID_Translator(config);
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Initializing OpenSAML libraries...");
            DefaultBootstrap.bootstrap();
            audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_INITIALIZATION_INFO, "Done.");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the ID_Translator module of the IdentityAggregator
     * @return ID_Translator module
     */
    ID_Translator getID_Translator() {
        return idTranslator;
    }

    /**
     * Includes the error page in the response
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    public void showErrorWeb(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        RequestDispatcher rd = request.getRequestDispatcher("error.jsp");
        rd.include(request, response);
    }
}
