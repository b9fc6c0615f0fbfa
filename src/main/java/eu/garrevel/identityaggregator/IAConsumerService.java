package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Provider;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.impl.RandomIdentifierGenerator;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.StatusMessageBuilder;

/**
 * This class represents the consumer service endpoint of the Identity Aggregator
 */
public class IAConsumerService {

	protected IdentityAggregator_Config config;
	protected ID_Discovery idDiscovery;
	protected AuthzProvider authzProvider;
	protected Audit audit;
	protected TrustManager trustManager;
	protected AttributeTranslator attributeTranslator;
	protected ID_Translator idTranslator;
	/**
         * Constructor of class
         * @param configFilePath Path of the configuration file 
         * @param transaction
         * @throws Exception
         */
	public IAConsumerService(String configFilePath, Transaction transaction) throws Exception {
		// Load IdentityAggregator configuration
		config = new IdentityAggregator_Config(configFilePath);
		//Initialize SAML elements and providers
		init(transaction);
	}
        
	/**
         * Method to process a response message and validate its signature
         * @param request
         * @return The response message
         * @throws ServletException
         * @throws IOException 
         */
	public ResponseMessage processResponse(HttpServletRequest request) throws ServletException, IOException {
		Response samlResponse = null;
		try {
			samlResponse = (Response) SAMLUtil.decodeSAML(request,
					new HTTPPostDecoder());
		} catch (Exception e) {
			audit.audit(Audit.Level.ERROR,request, Audit.AppLogEventId.RESPONSE_PROCESSING_ERROR, e);
			return null;
		}

		audit.audit(Audit.Level.INFO,request, Audit.AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse received:"
				+ SAMLUtil.SAMLtoString(samlResponse));
                
		SAMLResponseMessage samlResponseMessage = new SAMLResponseMessage(samlResponse);
                //Validate Signature
		if(!trustManager.validateSign(request, samlResponse, samlResponse.getIssuer().getValue())){
			samlResponse.getStatus()
			.getStatusCode()
			.setValue(
					"urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
			if (samlResponse.getStatus().getStatusMessage() == null)
				samlResponse.getStatus().setStatusMessage(new StatusMessageBuilder().buildObject());
			samlResponse.getStatus().getStatusMessage()
			.setMessage("Signature not valid.");
		}

		samlResponseMessage.setCredentialsInfo(config.API_PKCS12_PATH,
				config.API_PKCS12_PASSWORD, config.API_PKCS12_CERT_ALIAS,
				config.API_PRIVATE_KEY_PASSWORD);

		return samlResponseMessage;
	}
        
        /**
         * Returns the ID-Discovery object of the Identity Aggregator
         * @return ID-Discovery object
         */
	public ID_Discovery getDiscovery() {
	    return idDiscovery;
	}
        
        /**
         * Returns the AuthzProvider of the Identity Aggregator
         * @return AuthzProvider object
         */ 
	public AuthzProvider getAuthzProvider() {
	    return authzProvider;
	}
	
        /**
         * Returns the AttributeTranslator of the Identity Aggregator
         * @return AttributeTranslator object
         */	
	public AttributeTranslator getAttributeTranslator() {
		return attributeTranslator;
	}
        
        /**
         * Returns the TrustManager object 
         * @return TrustManager object
         */
	public TrustManager getTrustManager() {
		return trustManager;
	}
	
        /**
         * Returns the Audit service of the Identity Aggregator
         * @return Audit service of the Identity Aggregator
         */ 
	public Audit getAudit() {
		return audit;
	}

        /**
         * Returns the configuration object of the Identity Aggregator
         * @return The configuration object of the Identity Aggregator
         */
	public IdentityAggregator_Config getConfig() {
		return config;
	}
        
        /**
         * Initialization method to instantiate all SAML required libraries and setup the modules of the Identity Aggregator 
         * @param transaction
         * @throws Exception when a module or the SAML library cannot be initialized
         */
	protected void init(Transaction transaction) throws Exception {
		try {
                        Audit.initAudit(config);
                        audit = new Audit(IAConsumerService.class.getName());
                        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO, "Instantiating ID_Discory module...");
			idDiscovery = new ID_Discovery(config);
                        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Done.");
                        audit.audit(Audit.Level.DEBUG,transaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Instantiating AuthzProvider module...");
			authzProvider = new AuthzProvider(config, transaction);
                        audit.audit(Audit.Level.DEBUG,transaction,Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Done.");
                        audit.audit(Audit.Level.DEBUG,transaction,Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Instantiating TrustManager module...");
			trustManager = new TrustManager(config);
                        audit.audit(Audit.Level.DEBUG, transaction,Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Done.");
                        audit.audit(Audit.Level.DEBUG, transaction,Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Instantianting AttributeTranslator module...");
			attributeTranslator = new AttributeTranslator(config);
                        audit.audit(Audit.Level.DEBUG, transaction,Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO,"Done.");
                        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO, "Instantiating ID_Translator module...");
			idTranslator = new ID_Translator(config);
                        audit.audit(Audit.Level.DEBUG, transaction, Audit.AppLogEventId.IA_CS_INITIALIZATION_INFO, "Done.");
                        DefaultBootstrap.bootstrap();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
         * Method to generate new token according to the information of the respective provider
         * @param request
         * @param tokens
         * @param providerId
         * @return List of tokens which may be new or the same as received
         */
	List<Token> generateTokens(HttpServletRequest request, List<Token> tokens, String providerId) {
		Provider provider = config.Providers.get(providerId);

		// Generation of new Tokens?
		if (provider.isGenerateNewTokens()) {
			List<Token> newTokens = new ArrayList<Token>();
			Iterator<Token> it = tokens.iterator();
			while (it.hasNext()) {
				Token token = it.next();
				Token newToken = null;
				try {
					if (token instanceof AuthenticationToken) {
						newToken = new AuthenticationToken(
								token.getAssertion());
					} else if (token instanceof AttributeToken) {
						newToken = new AttributeToken(token.getAssertion());
					} else if (token instanceof AuthorizationToken) {
						newToken = new AuthorizationToken(token.getAssertion());
					} else {
						audit.audit(Audit.Level.WARN,request, Audit.AppLogEventId.TOKEN_PROCESSING_ERROR,"Token not recognized");
						continue;
					}
					newToken.getAssertion().getIssuer().setValue(config.ID);
					newToken.getAssertion()
							.setID(new RandomIdentifierGenerator()
									.generateIdentifier());

					newToken.getAssertion().setIssueInstant(new DateTime());

					// Pseudonyms usage
					if (provider.isUsePseudonyms()) {
						String pseudonym = ID_Translator
								.generatePseudonym();
						ID_Translator.linkPseudonym(pseudonym,
										token.getAssertion().getSubject()
												.getNameID().getValue());

						newToken.getAssertion().getSubject()
								.getNameID().setValue(pseudonym);
					}
					newTokens.add(newToken);

				} catch (Exception e) {
					audit.audit(Audit.Level.ERROR,request,Audit.AppLogEventId.TOKEN_PROCESSING_ERROR,e);
				}
			}
			return newTokens;
		}

		return tokens;

	}
	
        /**
         * Returns the ID_Translator object 
         * @return the ID_Translator object
         */
	ID_Translator getID_Translator() {
	    return idTranslator;
	}

	
}
