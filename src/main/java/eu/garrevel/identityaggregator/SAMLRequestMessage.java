/*
 * Wraps an OpenSAML request and answers RequestMessage's getters by reading the SAML object on
 * demand. Values specific to one request kind are chosen by instanceof checks or by the element's
 * local name, and are null for other kinds. Tokens embedded as assertions in the SAML Extensions
 * are parsed once and cached. The consumer service URL and status fields are not read from the
 * SAML object; callers fill them through setters.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Conditions;
import eu.garrevel.identityaggregator.commons.Token;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opensaml.saml2.common.Extensions;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthzDecisionQuery;
import org.opensaml.saml2.core.IDPEntry;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Scoping;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectQuery;
import org.opensaml.xml.XMLObject;

public class SAMLRequestMessage extends RequestMessage {
	
	private RequestAbstractType samlRequest;
	
	/**
	 * Null means not yet computed; getTokens fills it on the first call, and later calls return
	 * the same list.
	 */
	private List<Token> tokens = null;
	private String consumerServiceURL;
	private String destinationId;
	private String statusCode;
	private String statusMessage;

	/**
	 * Package-private, so only code in this package creates instances.
	 */
	SAMLRequestMessage(RequestAbstractType samlRequest) {
		this.samlRequest = samlRequest;
	}

	/**
	 * @return the samlRequest
	 */
	public RequestAbstractType getSamlRequest() {
		return samlRequest;
	}

	@Override
	public String getId() {
		return samlRequest.getID();
	}

	@Override
	public List<Token> getTokens() {
		if(this.tokens == null) {
			this.tokens = new ArrayList<Token>();
			// With no Extensions the cached list stays empty, and because it is now non-null,
			// later calls skip parsing.
			if(samlRequest.getExtensions() == null)
				return this.tokens;
			List<Assertion> assertions = SAMLUtil.recoverAssertions(samlRequest.getExtensions());
			Iterator<Assertion> it = assertions.iterator();

			// Differentiate the type of each assertion in each token
			while ( it.hasNext() ) {
				Assertion assertion = it.next();
				// One assertion can yield up to three tokens, one per statement kind it holds; an
				// assertion with both an AuthnStatement and an AttributeStatement yields an
				// AuthenticationToken and an AttributeToken.
				if (!assertion.getAuthnStatements().isEmpty()) {
					try {
						AuthenticationToken authenticationToken = new AuthenticationToken(assertion);
						this.tokens.add(authenticationToken);
					} catch (Exception ex) {
						// A token that fails to build is printed and skipped, so the list can hold
						// fewer tokens than the statements present; because the list is cached,
						// parsing is not attempted again.
						ex.printStackTrace();
					}
				}
				if (!assertion.getAttributeStatements().isEmpty()) {
					try {
						AttributeToken attributeToken = new AttributeToken(assertion);
						this.tokens.add(attributeToken);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (!assertion.getAuthzDecisionStatements().isEmpty()) {
					try {
						AuthorizationToken authorizationToken = new AuthorizationToken(assertion);
						this.tokens.add(authorizationToken);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return this.tokens; 
	}
	
	@Override
	public List<Attribute> getRequestedAttributes() {
		// Only an AttributeQuery carries requested attributes; each SAMLAttribute is converted
		// into the common Attribute type, and a new list is built on every call.
		if (this.samlRequest instanceof AttributeQuery) {
			List<Attribute> attributes = new ArrayList<Attribute>();
			for(SAMLAttribute samlAttribute : SAMLUtil.getQueryAttributes((AttributeQuery) this.samlRequest))
				attributes.add(new Attribute(samlAttribute));
			return attributes;
		}
		return null;
	}


	
	@Override
	public RequestType getType() {
		
		// Compares the element's local name, so the namespace prefix plays no part; any other
		// kind, such as LogoutRequest, gives null.
		String type = samlRequest.getElementQName().getLocalPart();
		if(type.equals("AuthnRequest")){
			return RequestType.AUTHENTICATION;
			}
		else if (type.equals("AttributeQuery")) {
			return RequestType.ATTRIBUTE;
		}
		else if(type.equals("AuthzDecisionQuery")) {
			return RequestType.AUTHORIZATION;
			}
		else {
			return null;
		}
	}

	/**
	 * @return the consumerServiceURL
	 */
	@Override
	public String getConsumerServiceURL() {
		return this.consumerServiceURL;
	}
	
	public void setConsumerServiceURL(String consumerServiceURL) {
		this.consumerServiceURL = consumerServiceURL;
	}

	@Override
	public String getIssuer() {
		// Requires a top-level Issuer element; without one this throws NullPointerException.
		return samlRequest.getIssuer().getValue();
	}
	
	@Override
	public String getOriginIssuer() {
		// The origin issuer is the first Issuer element among the Extensions' children, distinct
		// from the top-level Issuer read by getIssuer; null when there is none.
		Extensions extensions = this.samlRequest.getExtensions();
		if (extensions != null) {
			List<XMLObject> xmlObjects = extensions.getUnknownXMLObjects();
			if (xmlObjects != null) {
				for (XMLObject xmlObject : xmlObjects) {
					if (xmlObject instanceof Issuer) {
						return ((Issuer)xmlObject).getValue();
					}
				}
			}
		}
		return null;
	}

	@Override
	public X509Certificate getAttrEncrX509Cert() throws CertificateException {
		// SAMLUtil is asked for the certificate only when Extensions exist; otherwise null is
		// returned without calling it.
		Extensions extensions = this.samlRequest.getExtensions();
		if (extensions != null) {
			return SAMLUtil.recoverX509Certificate(extensions);
		}
		return null;
	}

	
	@Override
	public String getSubjectId() {
		// In OpenSAML, AttributeQuery and AuthzDecisionQuery are SubjectQuery types and
		// AuthnRequest is not, so an AuthnRequest gives null; a query must carry a Subject with a
		// NameID.
		if (samlRequest instanceof SubjectQuery) {
			return ((SubjectQuery)this.samlRequest).getSubject().getNameID().getValue();
		}
		return null;
	}
	
	@Override
	public void changeSubjectId(String subjectId) {
		// Edits the NameID inside the wrapped SAML object, so later getSubjectId calls and any
		// later marshalling of the request see the new value; an AuthnRequest, or a query without
		// a Subject, throws IllegalStateException.
		if (samlRequest instanceof SubjectQuery) {
			Subject subject = ((SubjectQuery)this.samlRequest).getSubject();
			if (subject != null) {
				subject.getNameID().setValue(subjectId);
				return;
			}
		}
		throw new IllegalStateException("The request does not contain a subjectId to be changed.");
	}

	@Override
	public String getActionId() {
		if (samlRequest instanceof AuthzDecisionQuery) {
			// Only the first Action is read; a query with no actions throws
			// IndexOutOfBoundsException.
			return ((AuthzDecisionQuery)this.samlRequest).getActions().get(0).getAction();
		}
		return null;
	}
	
	@Override
	public String getResourceId() {
		if (samlRequest instanceof AuthzDecisionQuery) {
			return ((AuthzDecisionQuery)this.samlRequest).getResource();
		}
		return null;
	}

	@Override
	public Conditions getConditions () {

		// Only an AuthnRequest yields Conditions; every other kind returns null.
		if ( samlRequest instanceof AuthnRequest ) {

			Conditions conditions = new Conditions();

			// Get target domain (idp id)
			Scoping scoping = ((AuthnRequest)(samlRequest)).getScoping();
			if ( scoping != null && scoping.getIDPList() != null && scoping.getIDPList().getIDPEntrys() != null) {
				List<IDPEntry> idpEntries = scoping.getIDPList().getIDPEntrys();
				// Only the first IDP entry becomes the target domain; entries for idpA then idpB
				// give idpA.
				if ( !idpEntries.isEmpty() ) 
					conditions.setTargetDomain(idpEntries.get(0).getProviderID());
			}

			// Get conditions
			org.opensaml.saml2.core.Conditions samlConditions = ((AuthnRequest)(this.samlRequest)).getConditions();
			if ( samlConditions != null ) {
				conditions.setNotBefore(samlConditions.getNotBefore());
				conditions.setNotOnOrAfter(samlConditions.getNotOnOrAfter());

				// OneTimeUse is an empty marker element, so its presence alone sets the flag.
				if ( samlConditions.getOneTimeUse() != null )
					conditions.setOneTimeUse(true);

				// Audiences from every AudienceRestriction are flattened into one list;
				// restrictions holding A and then B, C give [A, B, C].
				if ( samlConditions.getAudienceRestrictions() != null ) {
					List<String> audienceRestrictionList = new ArrayList<String>();
					Iterator<AudienceRestriction> it = samlConditions.getAudienceRestrictions().iterator();
					while( it.hasNext() ) {
						AudienceRestriction samlAudienceRestriction = it.next();
						if( samlAudienceRestriction.getAudiences() != null ) {
							Iterator<Audience> it2 = samlAudienceRestriction.getAudiences().iterator();
							while ( it2.hasNext() ) {
								Audience audience = it2.next();
								audienceRestrictionList.add(audience.getAudienceURI());
							}
						}
					}
					conditions.setAudiencieRestriction(audienceRestrictionList);
				}
			}

			return conditions;
		}
		return null;
	}
	
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusCode
	 */
	@Override
	public String getStatusCode() {
		return statusCode;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	/**
	 * @return the statusMessage
	 */
	@Override
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @return the attributes
	 */
	@Override
	public List<String> getAttributes() {
		// Each name is the requested attribute's getId; for requests other than an AttributeQuery,
		// getRequestedAttributes is null, so this is null too.
		return generateAttributeNames(getRequestedAttributes());
	}
	
	private List<String> generateAttributeNames(List<Attribute> attributes) {
		if(attributes == null) {
			return null;
		}
		List<String> attributeNames = new ArrayList<String>();
		for (Attribute attribute : attributes) {
			attributeNames.add(attribute.getId());
		}
		return attributeNames;
	}

}
