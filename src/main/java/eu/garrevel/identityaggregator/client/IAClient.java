package eu.garrevel.identityaggregator.client;

import eu.garrevel.commons.SAMLAttribute;
import eu.garrevel.commons.SAMLUtil;
import eu.garrevel.commons.audit.Transaction;
import eu.garrevel.identityaggregator.client.Audit.AppLogEventId;
import eu.garrevel.identityaggregator.client.Audit.Level;
import eu.garrevel.identityaggregator.commons.Attribute;
import eu.garrevel.identityaggregator.commons.AttributeToken;
import eu.garrevel.identityaggregator.commons.AuthenticationToken;
import eu.garrevel.identityaggregator.commons.AuthorizationToken;
import eu.garrevel.identityaggregator.commons.Conditions;
import eu.garrevel.identityaggregator.commons.Provider;
import eu.garrevel.identityaggregator.commons.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthzDecisionQuery;
import org.opensaml.saml2.core.EncryptedAssertion;
import org.opensaml.saml2.core.IDPEntry;
import org.opensaml.saml2.core.IDPList;
import org.opensaml.saml2.core.OneTimeUse;
import org.opensaml.saml2.core.RequestAbstractType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Scoping;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.validation.ValidationException;

/**
 * Client library to connect service provider (SP) to the
 * Identity Aggregator (IA)
 * 
 * 
 * In order to use this class it has to be instantiated  
 * with the path to a configuration file:
 * <pre><code>IAClient client = new IAClient ("config.properties")</code></pre>
 * @see ClientConfig
 */

public class IAClient 
{
  
  /**
   * Key of the {@link javax.servlet.http.HttpServletRequest} attribute holding 
   * the Transaction object used for audit logging.
   */
  public static final String TRANSACTION_ATTRIBUTE = "AuditTransaction";

  static boolean initialized = false;
  private ClientConfig config = null;
  private Audit audit;
  /**
   * The IA ID set by setIaId for the calling thread, so that requests handled at the same time
   * on one client each go to their own IA; unset, the configured GARREVEL_IA_ID is used.
   */
  private final ThreadLocal<String> iaId = new ThreadLocal<String>();
  
  /**
   * 
   * @param fileConfigPath The path of the file conatining the configuration 
   *
   */
  public IAClient(String fileConfigPath) 
          throws InvalidPropertiesFormatException, FileNotFoundException, IOException, 
                 NumberFormatException, org.opensaml.xml.security.SecurityException, IllegalArgumentException, 
                 NoSuchFieldException, IllegalAccessException, XMLParserException, 
                 ConfigurationException
  {
    config = new ClientConfig(fileConfigPath);
    if (!initialized)
    {
      SAMLUtil.startLibrary();
      Audit.initAudit(config);
      initialized = true;
    }
    audit = new Audit(IAClient.class.getName());
  }  
  
  /**
   * Checks if the request contains a SAML Authentication Token assertion.
   * 
   * It searches one of the following elements, in sequence:
   * <ul><li>an HTTP Post parameter containing a SAML Response</li>
   * <li>an HTTP Post parameter containing a SAML Request with a SAML extention containing a SAML Authentication Token assertion</li></ul>
   * 
   * The Transaction object will be generated using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP request to the SP Application which could contain a SAML Authentication Token assertion
   * @return True if the SAML request or response contains a SAML Authentication Token assertion, False otherwise
   * @throws TokenException if it the request or response contains a SAML Status Message or binding or security problems arise
   * @see #containsAuthenticationToken(HttpServletRequest request, Transaction auditTransaction)
   */
  public boolean containsAuthenticationToken(HttpServletRequest  request) throws TokenException
  {
    return containsAuthenticationToken(request, getTransaction(request));
  }
  
  /**
   * Checks if the request contains a SAML Authentication Token assertion.
   * 
   * It searches one of the following elements, in sequence:
   * <ul><li>an HTTP Post parameter containing a SAML Response</li>
   * <li>an HTTP Post parameter containing a SAML Request with a SAML extention containing a SAML Authentication Token assertion</li></ul>
   * @param request the HTTP request to the SP Application which could contain a SAML Authentication Token assertion
   * @param auditTransaction transaction information to be logged
   * @return True if the SAML request or response contains a SAML Authentication Token assertion, False otherwise
   * @throws TokenException if it the request or response contains a SAML Status Message or binding or security problems arise
   */
  public boolean containsAuthenticationToken(HttpServletRequest request, Transaction auditTransaction) throws TokenException
  {
    //Search for SAMLResponse
    String samlMessage = request.getParameter("SAMLResponse");
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
    if (samlMessage != null)
    {
      Response samlResponse = null;
      try 
      {
        samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, SAMLUtil.SAMLtoString(samlResponse));

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating Signature");
      try
      {
        validateSignature(samlResponse, auditTransaction);
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Done.");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Searching Authentication Token...");
      return checkAuthentication(samlResponse, auditTransaction);
    }
    
    //Search for SAMLRequest
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching SAMLRequest...");
    samlMessage = request.getParameter("SAMLRequest");
    if (samlMessage != null)
    {
      RequestAbstractType samlRequest = null;
      try
      {
        samlRequest = (RequestAbstractType)SAMLUtil.decodeSAML(request, getDecoder(request, auditTransaction));
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "SAMLRequest found");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, SAMLUtil.SAMLtoString(samlRequest));

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating Signature");
      try
      {
        validateSignature(samlRequest, auditTransaction);
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Done.");

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching Tokens in extensions");
      List<Assertion> assertions = SAMLUtil.recoverAssertions(samlRequest.getExtensions());
      Iterator<Assertion> it = assertions.iterator();
      while (it.hasNext())
      {
        Assertion assertion = it.next();        
        if (!assertion.getAuthnStatements().isEmpty())
        {
          audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_FOUND, "Authentication Token found");
          return true;
        }
      }
    }
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_NOT_FOUND, "Authentication Token not found");
    return false;        
  }
  
  /**
   * Checks if the request contains a SAML Attribute Token assertion.
   *  
   * It checks if it containts an HTTP Posta parameter SAMLResponse with a  
   * SAML Token Attribute Assertion
   * The Transaction object will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP request to the SP Application which could contain a SAML Attribute Token assertion 
   * @return True if the request contains a SAML Token Attribute Assertion, False otherwise
   * @throws TokenException if the request or response contains a SAML Status Message or if binding or security problems arise
   * @see #containsAttributes(HttpServletRequest request, Transaction auditTransaction)
   */
  public boolean containsAttributes(HttpServletRequest request) throws TokenException
  {
    return containsAttributes(request, getTransaction(request));
  }
  
  /**
   * Checks if the request contains a SAML Attribute Token assertion.
   *  
   * It checks if it containts an HTTP Posta parameter SAMLResponse with a  
   * SAML Token Attribute Assertion
   * @param request the HTTP request to the SP Application which could contain a SAML Attribute Token assertion 
   * @param auditTransaction transaction information to be logged
   * @return True if the request contains a SAML Token Attribute Assertion, False otherwise
   * @throws TokenException if the request or response contains a SAML Status Message or if binding or security problems arise
   */
  public boolean containsAttributes(HttpServletRequest request, Transaction auditTransaction) throws TokenException
  {
    //Search for SAMLResponse
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
    String samlMessage = request.getParameter("SAMLResponse");
    if (samlMessage != null)
    {
      Response samlResponse = null;
      try 
      {
        samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, SAMLUtil.SAMLtoString(samlResponse));

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating signature...");
      try
      {
        validateSignature(samlResponse, auditTransaction);
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Done.");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ATTRIBUTE_PROCESSING_INFO, "Searching Attributes in Response");
      return checkAttributes(samlResponse, auditTransaction);
    }
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.NO_ATTRIBUTES_FOUND, "Attributes not found");
    return false;        
  }
  
  /**
   * Checks if the HTTP Request to the SP Application contains an Authorization Token
   * 
   * It checks if the SAML response or the extensions of the SAML request
   * contain a SAML Authorization Token assertion.
   * @param request the HTTP request to the SP Application which could contain a SAML Authorization Token assertion
   * @return True if the request contains a SAML Authorization Token assertion, False otherwise
   * @throws TokenException if the request or response contains a SAML Status Message or if it is signed by an unknown or unauthorized sender
   * @see #containsAuthorizationToken(HttpServletRequest request, Transaction auditTransaction)
   */
  public boolean containsAuthorizationToken(HttpServletRequest  request) throws TokenException
  {
    return containsAuthorizationToken(request, getTransaction(request));
  }
  
  /**
   * Checks if the HTTP Request to the SP Application contains an Authorization Token
   * 
   * It checks if the SAML response or the extensions of the SAML request
   * contain a SAML Authorization Token assertion.
   * @param request the HTTP request to the SP Application which could contain a SAML Authorization Token assertion
   * @param auditTransaction transaction information to be logged
   * @return True if the request contains a SAML Authorization Token assertion, False otherwise 
   * @throws TokenException if the request or response contains a SAML Status Message or if it is signed by an unknown or unauthorized sender
   */
  public boolean containsAuthorizationToken(HttpServletRequest  request, Transaction auditTransaction) throws TokenException
  {
    //Search for  SAMLResponse
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
    String samlMessage = request.getParameter("SAMLResponse");
    if (samlMessage != null)
    {
      Response samlResponse = null;
      try 
      {
        samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, SAMLUtil.SAMLtoString(samlResponse));

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating signature...");
      try
      {
        validateSignature(samlResponse, auditTransaction);
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Done.");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_INFO, "Searching Authorization Tokens...");
      return checkAuthorization(samlResponse, auditTransaction);            
    }
    
    //Search for SAMLRequest
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching SAMLRequest...");
    samlMessage = request.getParameter("SAMLRequest");
    if (samlMessage != null)
    {
      RequestAbstractType samlRequest = null;
      try
      {
        samlRequest = (RequestAbstractType)SAMLUtil.decodeSAML(request, getDecoder(request, auditTransaction));
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "SAMLRequest found");
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, SAMLUtil.SAMLtoString(samlRequest));

      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating Signature...");
      try
      {
        validateSignature(samlRequest, auditTransaction);
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Done.");

      //Search for Tokens in extensions
      List<Assertion> assertions = SAMLUtil.recoverAssertions(samlRequest.getExtensions());
      Iterator<Assertion> it = assertions.iterator();
      while (it.hasNext())
      {
        Assertion assertion = it.next();        
        if (!assertion.getAuthzDecisionStatements().isEmpty())
        {
          audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_FOUND, "Authorization Token found");
          return true;
        }
      }
    }
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_NOT_FOUND, "Authorization Token not found");
    return false;        
  }
  
  private SAMLMessageDecoder getDecoder(HttpServletRequest request, Transaction auditTransaction)
  {
    SAMLMessageDecoder decoder = null;
    if (request.getMethod().equals("GET"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Using Get Decoder");
      decoder = new HTTPRedirectDeflateDecoder();
    }
    else if (request.getMethod().equals("POST"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Using Post decoder");
      decoder = new HTTPPostDecoder();
    }
    return decoder;
  }
  
  /**
   * Gets a SAML Authentication Token assertion from the HTTP Request to the SP Application
   * 
   * Gets a Token containing user authentication information from the HTTP Request.
   * It searches one of the following elements, in sequence:<br/>
   * <ul><li>an HTTP Post parameter containing a SAML Response</li>
   * <li>an HTTP Post parameter containing a SAML Request with a SAML extension containing a SAML Authentication Token assertion</li></ul>
   * The Transaction object will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request A HTTP Request to the SP Application
   * @return and AuthenticationToken object encapsulating SAML Authentication Assertions from the body of different requests. Null if the Request does not contain Authentication information.
   * @see #getAuthenticationToken(HttpServletRequest request, Transaction auditTransaction)
   */
  public AuthenticationToken getAuthenticationToken(HttpServletRequest request)
  {
    return getAuthenticationToken(request, getTransaction(request));
  }
  
  /**
   * Gets a SAML Authentication Token assertion from the HTTP Request to the SP Application
   * 
   * Gets a Token containing user authentication information from the HTTP Request.
   * It searches one of the following elements, in sequence:<br/>
   * <ul><li>an HTTP Post parameter containing a SAML Response</li>
   * <li>an HTTP Post parameter containing a SAML Request with a SAML extension containing a SAML Authentication Token assertion</li></ul>
   * @param request A HTTP Request to the SP Application
   * @param auditTransaction transaction information to be logged
   * @return and AuthenticationToken object encapsulating SAML Authentication Assertions from the body of different requests. Null if the Request does not contain Authentication information.
   */
  public AuthenticationToken getAuthenticationToken(HttpServletRequest request, Transaction auditTransaction)
  {
    //Search for response
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
    String samlMessage = request.getParameter("SAMLResponse");
    if (samlMessage != null)
    {
      try
      {
        Response samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
        validateSignature(samlResponse, auditTransaction);
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Getting Authentication Token from response...");
        Assertion assertion = getAuthenticationAssertion(samlResponse, auditTransaction);
        AuthenticationToken token = new AuthenticationToken(assertion);
        audit.audit(Level.INFO, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_FOUND, "Authentication Token successfully got");
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Authentication Token: "+SAMLUtil.SAMLtoString(assertion));
        return token;
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_ERROR, ex);
        return null;
      }
    }

    //Search for request
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching SAMLRequest...");
    samlMessage = request.getParameter("SAMLRequest");
    if (samlMessage != null)
    {
      try
      {
        RequestAbstractType samlRequest = (RequestAbstractType)SAMLUtil.decodeSAML(request, getDecoder(request, auditTransaction));
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "SAMLRequest found");
        validateSignature(samlRequest, auditTransaction);
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching Token in extension...");
        //Search for Token
        List<Assertion> assertions = SAMLUtil.recoverAssertions(samlRequest.getExtensions());
        Iterator<Assertion> it = assertions.iterator();
        while (it.hasNext())
        {
          Assertion assertion = it.next();
          if (!assertion.getAuthnStatements().isEmpty())
          {
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Getting Authentication Token from extension");
            AuthenticationToken authenticationToken = new AuthenticationToken(assertion);
            audit.audit(Level.INFO, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_FOUND, "Authentication Token successfully got");
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Authentication Token: "+SAMLUtil.SAMLtoString(assertion));    
            return authenticationToken;            
          }
        }
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_ERROR, ex);
        return null;
      }
    }
    return null;
  }
  
  /**
   * Gets the origin issuer from the HTTP Request
   * 
   * Origin issuer is embedded in AuthnRequest as an extension
   * The Transaction object will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP Request to the SP Application which could contain an Origin Issuer
   * @return a String representing the Origin Issuer
   * @see #getOriginIssuer(HttpServletRequest request, Transaction auditTransaction)
   */
  public String getOriginIssuer(HttpServletRequest request)
  {
    return getOriginIssuer(request, getTransaction(request));
  }
  
  /**
   * Gets the origin issuer from the HTTP Request
   * 
   * Origin issuer is embedded in AuthnRequest as an extension
   * @param request the HTTP Request to the SP Application which could contain an Origin Issuer
   * @param auditTransaction transaction information to be logged
   * @return a String representing the Origin Issuer
   */
  public String getOriginIssuer(HttpServletRequest request, Transaction auditTransaction)
  {
    //Search for request
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching SAMLRequest...");
    String samlMessage = request.getParameter("SAMLRequest");
    if (samlMessage != null)
    {
      try
      {
        RequestAbstractType samlRequest = (RequestAbstractType)SAMLUtil.decodeSAML(request, getDecoder(request, auditTransaction));
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "SAMLRequest found");
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ORIGIN_ISSUER_PROCESSING_INFO, "Searching origin issuer in extension...");
        String originIssuer = null;
        X509Certificate cert = SAMLUtil.recoverX509Certificate(samlRequest.getExtensions());
        if (cert != null)
        {
          originIssuer = cert.getSubjectDN().getName();
        }
        else
        {
          originIssuer = SAMLUtil.recoverOriginIssuer(samlRequest.getExtensions());
        }
        if (originIssuer != null)
        {
          audit.audit(Level.INFO, auditTransaction, AppLogEventId.ORIGIN_ISSUER_FOUND, "Origin issuer successfully got");
          audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ORIGIN_ISSUER_PROCESSING_INFO, "Origin issuer: " + originIssuer);            
        }
        else
        {
          audit.audit(Level.INFO, auditTransaction, AppLogEventId.ORIGIN_ISSUER_NOT_FOUND, "Origin issuer not found");        
        }
        return originIssuer;
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.ORIGIN_ISSUER_PROCESSING_ERROR, ex);
      }      
    }
    else
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_ERROR, "SAMLRequest not found");
    }    
    return null;
  }
  
  /**
   * Gets the attributes from the HTTP Request
   * 
   * Gets attributes from the request body.
   * The Transaction object will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP Ruquest to the SP Application which could contain attributes
   * @return The list of {@link Attribute Attribute} in the HTTP Request.
   * @see #getAttributes(HttpServletRequest request, Transaction auditTransaction)
   */
  public List<Attribute> getAttributes(HttpServletRequest request)
  {
    return getAttributes(request, getTransaction(request));
  }
  
  /**
   * Gets the attributes from the HTTP Request
   * 
   * Gets attributes from the request body.
   * @param request the HTTP Ruquest to the SP Application which could contain attributes
   * @param auditTransaction transaction information to be logged
   * @return The list of {@link Attribute Attribute} in the HTTP Request.
   */
  public List<Attribute> getAttributes(HttpServletRequest request, Transaction auditTransaction)
  {
    List<Attribute> attributes = new ArrayList<Attribute>();
    try
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
      Response samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
      validateSignature(samlResponse, auditTransaction);
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ATTRIBUTE_PROCESSING_INFO , "Getting Attributes from response...");
      List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
      Iterator<Assertion> assertionIt = assertionList.iterator();
      while (assertionIt.hasNext())
      {
        Assertion assertion = assertionIt.next();
        if (!assertion.getAttributeStatements().isEmpty())
        {
          AttributeToken attributeToken = new AttributeToken(assertion);
          attributes.addAll(attributeToken.getAttributes());
        }
      }
      return attributes;
    }
    catch (Exception ex)
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.ATTRIBUTE_PROCESSING_ERROR, ex);
      return null;
    }
  }
  
  /**
   * Gets the SAML Authorization Token assertion from the HTTP Request to the SP Application
   * 
   * Returns the Authorization Token in the Request.
   * The Transaction object will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP Request to the SP Application with a SAML Authorization Token assertion
   * @return the AuthorizationToken object that incapsulates the Authorization Token found in the HTTP Request. Null if the Request does not contain any a SAML Authorization Token assertion.
   * @see #getAuthorizationToken(HttpServletRequest request, Transaction auditTransaction)
   */
  public AuthorizationToken getAuthorizationToken(HttpServletRequest request)
  {
    return getAuthorizationToken(request, getTransaction(request));
  }
  
  /**
   * Gets the SAML Authorization Token assertion from the HTTP Request to the SP Application
   * 
   * Returns the Authorization Token in the Request.
   * @param request the HTTP Request to the SP Application with a SAML Authorization Token assertion
   * @param auditTransaction transaction information to be logged
   * @return the AuthorizationToken object that incapsulates the Authorization Token found in the HTTP Request. Null if the Request does not contain any a SAML Authorization Token assertion.
   */
  public AuthorizationToken getAuthorizationToken(HttpServletRequest request, Transaction auditTransaction)
  {
    //Search for SAMLResponse
    String samlMessage = request.getParameter("SAMLResponse");
    if (samlMessage != null)
    {
      try
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
        Response samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
        validateSignature(samlResponse, auditTransaction);
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_INFO, "Getting Authorization Token from response...");
        Assertion assertion = getAuthorizationAssertion(samlResponse, auditTransaction);
        AuthorizationToken token = new AuthorizationToken(assertion);
        audit.audit(Level.INFO, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_FOUND, "Authorization Token successfully got");
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_INFO, "Authorization Token: " + SAMLUtil.SAMLtoString(assertion));
        return token;        
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_ERROR, ex);
        return null;
      }
    }
    
    //Search for SAMLRequest
    samlMessage = request.getParameter("SAMLRequest");
    if (samlMessage != null)
    {
      try
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "Searching SAMLRequest...");
        RequestAbstractType samlRequest = (RequestAbstractType)SAMLUtil.decodeSAML(request, getDecoder(request, auditTransaction));
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.REQUEST_PROCESSING_INFO, "SAMLRequest found");
        validateSignature(samlRequest, auditTransaction);
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_INFO, "Searching Token in extension...");
        //Search for Tokens in extension
        List<Assertion> assertions = SAMLUtil.recoverAssertions(samlRequest.getExtensions());
        Iterator<Assertion> it = assertions.iterator();
        while (it.hasNext())
        {
          Assertion assertion = it.next();
          if (!assertion.getAuthzDecisionStatements().isEmpty())
          {
            AuthorizationToken authorizationToken = new AuthorizationToken(assertion);
            audit.audit(Level.INFO, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_FOUND, "Authorization Token successfully got");
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_PROCESSING_INFO, "Authorization Token: " + SAMLUtil.SAMLtoString(assertion));
            return authorizationToken;
          }
        }
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_PROCESSING_ERROR, ex);
        return null;
      }      
    }
    return null;
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The origin Issuer and the transaction object for the audit log, if not specified,
   * will be gathered respectively using {@link #getOriginIssuer()  getOriginIssuer} and {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response)
  {
    return requestAuthenticationToken(request, response, getTransaction(request));
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The origin Issuer, if not specified,
   * will be gathered respectively using {@link #getOriginIssuer()  getOriginIssuer}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, Transaction auditTransaction)
  {
    return requestAuthenticationToken(request, response, getOriginIssuer(), null, auditTransaction);
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The transaction object for the audit log, if not specified,
   * will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param originIssuer the origin Issuer of the authentication assertion
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer)
  {
    return requestAuthenticationToken(request, response, originIssuer, getTransaction(request));
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param originIssuer the origin Issuer of the authentication assertion
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Transaction auditTransaction)
  {
    return requestAuthenticationToken(request, response, originIssuer, null, auditTransaction);
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The origin Issuer and the transaction object for the audit log, if not specified,
   * will be gathered respectively using {@link #getOriginIssuer()  getOriginIssuer} and {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param conditions the condition on the authentication assertion
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, Conditions conditions)
  {
    return requestAuthenticationToken(request, response, conditions, getTransaction(request));
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The origin Issuer gathered using {@link #getOriginIssuer()  getOriginIssuer}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param conditions the condition on the authentication assertion
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, Conditions conditions, Transaction auditTransaction)
  {
    return requestAuthenticationToken(request, response, getOriginIssuer(), conditions, auditTransaction);
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * The transaction object for the audit log, if not specified,
   * will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param originIssuer the origin Issuer of the authentication assertion
   * @param conditions the condition on the authentication assertion
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions)
  {
    return requestAuthenticationToken(request, response, originIssuer, conditions, getTransaction(request));
  }
  
  /**
   * Requests an Authentication Token to the IA.
   * 
   * Sends a post request to the IA in order to get an assertion containing the
   * SAML authentication response to a user logged from an identity provider.
   * @param request the Current HTTP Request from the user agent
   * @param response the Outgoing Response to the user agent
   * @param originIssuer the origin Issuer of the authentication assertion
   * @param conditions the condition on the authentication assertion
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AuthnRequest containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAuthenticationToken(HttpServletRequest request, HttpServletResponse response, String originIssuer, Conditions conditions, Transaction auditTransaction)
  {
    try
    {
      String responseURL = config.RESPONSE_URL;
      if (responseURL == null)
      {
        responseURL = request.getRequestURL().toString();
      }
      Provider provider = getIAProvider();
      AuthnRequest authNRequest = SAMLUtil.createAuthNRequest(config.GARREVEL_CLIENT_ID, originIssuer, provider.getUrl(), responseURL);
      if (conditions != null)
      {
        insertConditions(authNRequest, conditions, auditTransaction);
      }
      if (provider.isSignMessages())
      {
        SAMLUtil.signXML(authNRequest, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD, 
                config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD);
      }
      audit.audit(Level.INFO, auditTransaction, AppLogEventId.OUTGOING_REQUEST_INFO, "outgoing SAML AuthnRequest: "+SAMLUtil.SAMLtoString(authNRequest));
      SAMLUtil.httpPost(response, provider.getUrl(), authNRequest, responseURL, config.TEMPLATE);
      RequestResult requestResult = new RequestResult();
      requestResult.setId(authNRequest.getID());
      requestResult.setSAMLRequest(authNRequest);
      requestResult.setStatus(RequestResult.Status.REDIRECTED);
      return requestResult;      
    }
    catch (Exception ex)
    {
      RequestResult requestResult = new RequestResult();
      requestResult.setStatus(RequestResult.Status.ERROR);
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_GENERATION_ERROR, ex);
      return requestResult;
    }
  }
    
  private Provider getIAProvider()
  {
    return config.Providers.get(getIaId());
  }
  
  private String getOriginIssuer()
  {
    return config.GARREVEL_ORIGIN_ISSUER;
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributes a list of attributes to be asserted
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List attributes, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List<Attribute> attributes)
  {
    return requestAttributeAssertion(request, response, subjectId, attributes, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}. The assertion will be encrypted using the provided certificate.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param attrEncrX509Cert encryption certificate
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List attributes, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List<Attribute> attributes, File attrEncrX509Cert)
  {
    return requestAttributeAssertion(request, response, subjectId, attributes, attrEncrX509Cert, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List<Attribute> attributes, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, null, null, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The assertion will be encrypted using the provided certificate.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param attrEncrX509Cert encryption certificate
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, String subjectId, List<Attribute> attributes, File attrEncrX509Cert, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, null, attrEncrX509Cert, null, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributes a list of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The assertion will be encrypted using the provided certificate.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributes a list of attributes to be asserted
   * @param attrEncrX509Cert encryption certificate
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, File attrEncrX509Cert, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, attrEncrX509Cert, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributes a list of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, List<Token> tokens, Transaction auditTransaction)
  {
    String subjectId = getSubjectId(tokens.get(0));
    return requestAttributeAssertion(request, response, attributes, subjectId, null, tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information. The assertion will be encrypted using the provided certificate.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributes a list of attributes to be asserted
   * @param attrEncrX509Cert encryption certificate
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, File attrEncrX509Cert, List<Token> tokens, Transaction auditTransaction)
  {
    String subjectId = getSubjectId(tokens.get(0));
    return requestAttributeAssertion(request, response, attributes, subjectId, null, attrEncrX509Cert, tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributes a list of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributes a list of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, getOriginIssuer(), tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributes a list of attributes to be asserted
   * @param originIssuer the origin Issuer of the request
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, String originIssuer, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, originIssuer, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information. The assertion will be encrypted using the provided certificate.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributes a list of attributes to be asserted
   * @param attrEncrX509Cert the certificate to be used for encryption
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, File attrEncrX509Cert, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, attrEncrX509Cert, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain for the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param originIssuer the origin Issuer of the request
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, String originIssuer, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, originIssuer, null, tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information. The assertion will be encrypted using the provided certificate.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain for the user´s ID
   * @param attrEncrX509Cert the certificate to be used for encryption
   * @param attributes a list of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, File attrEncrX509Cert, List<Token> tokens, Transaction auditTransaction)
  {
    try
    {
      return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, getOriginIssuer(), SAMLUtil.readX509Certificate(attrEncrX509Cert), tokens, auditTransaction);
    }
    catch (Exception ex)
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_GENERATION_ERROR, ex);
      RequestResult requestResult = new RequestResult();
      requestResult.setStatus(RequestResult.Status.ERROR);
      return requestResult;
    }
  }

  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information. 
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain for the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param originIssuer the origin Issuer of the request
   * @param attrEncrX509Cert the certificate to be used for encryption
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   * @see #requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List<Token> tokens)
  {
    return requestAttributeAssertion(request, response, attributes, subjectId, subjectDomain, originIssuer, attrEncrX509Cert, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain for the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param originIssuer the origin Issuer of the request
   * @param attrEncrX509Cert the certificate to be used for encryption
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributeAssertion(HttpServletRequest request, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request.getRequestURL().toString(), response, attributes, subjectId, subjectDomain, originIssuer, attrEncrX509Cert, tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param requestURL the URL of the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain for the user´s ID
   * @param attributes a list of attributes to be asserted
   * @param originIssuer the origin Issuer of the request
   * @param attrEncrX509Cert the certificate to be used for encryption
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributeAssertion(String requestURL, HttpServletResponse response, List<Attribute> attributes, String subjectId, String subjectDomain, String originIssuer, X509Certificate attrEncrX509Cert, List<Token> tokens, Transaction auditTransaction)
  {
    try
    {
      String responseURL = config.RESPONSE_URL;
      if (responseURL == null)
      {
        responseURL = requestURL;
      }
      Provider provider = getIAProvider();
      List<SAMLAttribute> samlAttributes = new ArrayList<SAMLAttribute>();
      for (Attribute attribute:attributes)
      {
        samlAttributes.add(attribute.toSAMLAttribute());
      }
      AttributeQuery attrQuery = SAMLUtil.createAttrQuery(subjectId, subjectDomain, config.GARREVEL_CLIENT_ID, originIssuer, provider.getUrl(), samlAttributes, attrEncrX509Cert);
      if (tokens != null)
      {
        SAMLUtil.insertAssertions(attrQuery, getAssertions(tokens));
      }
      if (provider.isSignMessages())
      {
        SAMLUtil.signXML(attrQuery, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD, 
                config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD);
      }
      audit.audit(Level.INFO, auditTransaction, AppLogEventId.OUTGOING_REQUEST_INFO, "outgoing SAML AttributeQuery: "+SAMLUtil.SAMLtoString(attrQuery));
      SAMLUtil.httpPost(response, provider.getUrl(), attrQuery, responseURL, config.TEMPLATE);
      RequestResult requestResult = new RequestResult();
      requestResult.setId(attrQuery.getID());
      requestResult.setSAMLRequest(attrQuery);
      requestResult.setStatus(RequestResult.Status.REDIRECTED);
      return requestResult;
    }
    catch (Exception ex)
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_GENERATION_ERROR, ex);
      RequestResult requestResult = new RequestResult();
      requestResult.setStatus(RequestResult.Status.ERROR);
      return requestResult;
    }
  }
  
  private List<Assertion> getAssertions(List<Token> tokens)
  {
    List<Assertion> assertions = new ArrayList<Assertion>();
    if (tokens != null)
    {
      Iterator<Token> it = tokens.iterator();
      while (it.hasNext())
      {
        Token token = it.next();
        assertions.add(token.getAssertion());
      }
    }
    return assertions;
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent.
   * @param response the outgoing Response to the user agent.
   * @param subjectId the user´s Id 
   * @param action the user´s action
   * @param resource the user´s resources
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String action, String resource)
  {
    return requestAuthorizationToken(request, response, subjectId, action, resource, getTransaction(request));
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s Id 
   * @param action the user´s action
   * @param resource the user´s resources
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String action, String resource, Transaction auditTransaction)
  {
    return requestAuthorizationToken(request, response, subjectId, null, action, resource, null, auditTransaction);
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}. 
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param action the user´s action
   * @param resource the user´s resources
   * @param tokens a list of tokens identifying the user
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String action, String resource, List<Token> tokens)
  {
    return requestAuthorizationToken(request, response, action, resource, tokens, getTransaction(request));
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param action the user´s action
   * @param resource the user´s resources
   * @param tokens a list of tokens identifying the user
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String action, String resource, List<Token> tokens, Transaction auditTransaction)
  {
    String subjectId = getSubjectId(tokens.get(0));
    return requestAuthorizationToken(request, response, subjectId, null, action, resource, tokens, auditTransaction);
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s Id 
   * @param subjectDomain the domain of the Id
   * @param action the user´s action
   * @param resource the user´s resources
   * @param tokens a list of tokens identifying the user
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, List<Token> tokens)
  {
    return requestAuthorizationToken(request, response, subjectId, subjectDomain, action, resource, tokens, getTransaction(request));
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s Id 
   * @param subjectDomain the domain of the Id
   * @param action the user´s action
   * @param resource the user´s resources
   * @param tokens a list of tokens identifying the user
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAuthorizationToken(request, response, subjectId, subjectDomain, action, resource, getOriginIssuer(), tokens, auditTransaction);
  }
  
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s Id 
   * @param subjectDomain the domain of the Id
   * @param action the user´s action
   * @param resource the user´s resources
   * @param tokens a list of tokens identifying the user
   * @param originIssuer the origin Issuer of the request
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   * @see #requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List tokens, Transaction auditTransaction)
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List<Token> tokens)
  {
    return requestAuthorizationToken(request, response, subjectId, subjectDomain, action, resource, originIssuer, tokens, getTransaction(request));
  }
    
  /**
   * Sends an AZASInterface request to the IA for an SAML Authorization Assertion.
   * 
   * The Authorization decision will be based on tokens containing user authentication information and profiled attributes.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s Id 
   * @param subjectDomain the domain of the Id
   * @param action the user´s action
   * @param resource the user´s resources
   * @param originIssuer the origin Issuer of the request
   * @param tokens a list of tokens identifying the user
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the SAMLRequest to the IA, the id of Authorization request and the status of the request.
   */
  public RequestResult requestAuthorizationToken(HttpServletRequest request, HttpServletResponse response, String subjectId, String subjectDomain, String action, String resource, String originIssuer, List<Token> tokens, Transaction auditTransaction)
  {
    try
    {
      String responseURL = config.RESPONSE_URL;
      if (responseURL == null)
      {
        responseURL = request.getRequestURL().toString();
      }
      Provider provider = getIAProvider();
      AuthzDecisionQuery authzQuery = SAMLUtil.createAuthzQuery(subjectId, subjectDomain, action, 
              resource, config.GARREVEL_CLIENT_ID, originIssuer, provider.getUrl(), null);
      if (tokens != null)
      {
        SAMLUtil.insertAssertions(authzQuery, getAssertions(tokens));      
      }
      if (provider.isSignMessages())
      {
        SAMLUtil.signXML(authzQuery, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD, config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD);        
      }
      audit.audit(Level.INFO, auditTransaction, AppLogEventId.OUTGOING_REQUEST_INFO, "outcoming SAML AuthorizationQuery: "+SAMLUtil.SAMLtoString(authzQuery));
      SAMLUtil.httpPost(response, provider.getUrl(), authzQuery, responseURL, config.TEMPLATE);
      RequestResult requestResult = new RequestResult();
      requestResult.setId(authzQuery.getID());
      requestResult.setSAMLRequest(authzQuery);
      requestResult.setStatus(RequestResult.Status.REDIRECTED);
      return requestResult;
    }
    catch (Exception ex)
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.REQUEST_GENERATION_ERROR, ex);
      RequestResult requestResult = new RequestResult();
      requestResult.setStatus(RequestResult.Status.ERROR);
      return requestResult;
    }
  }
  
  /**
   * Checks if an HTTP Request from the user agent contains a SAML Response.
   * 
   * Searches if an HTTP Post parameter with name "SAMLResponse" is present in 
   * the HTTP Request to the SP Application.
   * @param request the HTTP Request whose body is verified for containing a SAML Response
   * @return True if the request contains a SAML Response, otherwise False
   */
  public boolean containsResponse(HttpServletRequest request)
  {
    return request.getParameter("SAMLResponse") != null;
  }

  /**
   * Gets the tokens from the SAML Response to the user´s Browser.
   * 
   * The function start searching for a SAML Response in the Request to the SP Applcation
   * and stores all the security Tokens in the Response.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP Request from the user containing the SAML Response
   * @return the ResponseStruct object with the security Tokens in the SAML Response
   * @throws TokenException  It is thrown when it is unable to process the Response or if it is not signed by a trusted source.
   * @see ResponseStruct
   */
  public ResponseStruct processResponse(HttpServletRequest request) throws TokenException
  {
    return processResponse(request, getTransaction(request));
  }
  
  /**
   * Gets the tokens from the SAML Response to the user´s Browser.
   * 
   * The function start searching for a SAML Response in the Request to the SP Applcation
   * and stores all the security Tokens in the Response.
   * @param request the HTTP Request from the user containing the SAML Response
   * @param auditTransaction transaction information to be logged
   * @return the ResponseStruct object with the security Tokens in the SAML Response
   * @throws TokenException It is thrown when it is unable to process the Response or if it is not signed by a trusted source.
   * @see ResponseStruct
   */
  public ResponseStruct processResponse(HttpServletRequest request, Transaction auditTransaction) throws TokenException
  {
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Searching SAMLResponse...");
    Response samlResponse = null;
    try 
    {
      samlResponse = (Response)SAMLUtil.decodeSAML(request,new HTTPPostDecoder());
    }
    catch (Exception ex)
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
      throw new TokenException(TokenException.Type.MalformedResponse);
    }
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "SAMLResponse found");
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Generating response structure...");
    ResponseStruct responseStruct = new ResponseStruct();
    if (samlResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating Signature...");
      try
      {
        validateSignature(samlResponse, auditTransaction);        
      } 
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
        throw new TokenException(TokenException.Type.InvalidSignature);
      }
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "Signature valid.");
      String inResponseTo = SAMLUtil.searchInResponseTo(samlResponse);
      responseStruct.setInResponseTo(inResponseTo);
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_INFO, "Getting tokens...");
      List<Token> tokens = new ArrayList<Token>();
      responseStruct.setTokens(tokens);
      List<Assertion> assertions = getAssertions(samlResponse, auditTransaction);
      Iterator<Assertion> it = assertions.iterator();
      try
      {
        while (it.hasNext())
        {
          Assertion assertion = it.next();
          if (!assertion.getAuthnStatements().isEmpty())
          {
            AuthenticationToken authToken = new AuthenticationToken(assertion);
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHENTICATION_TOKEN_FOUND, "Authentication Token found");
            tokens.add(authToken);
          }
          if (!assertion.getAttributeStatements().isEmpty())
          {
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ATTRIBUTES_FOUND, "Attribute Token found");
            AttributeToken attributeToken = new AttributeToken (assertion);
            tokens.add(attributeToken);            
          }
          if (!assertion.getAuthzDecisionStatements().isEmpty())
          {
            audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.AUTHORIZATION_TOKEN_FOUND, "Authorization Token found");
            AuthorizationToken authorizationToken = new AuthorizationToken (assertion);
            tokens.add(authorizationToken);            
          }
        }        
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.RESPONSE_PROCESSING_ERROR, ex);
        throw new TokenException(TokenException.Type.MalformedResponse);
      }
    }
    return responseStruct;
  }
  
  /**
   * Gets the User´s Id value from a security Token.
   * 
   * Extracts the User´s Id if provided in the security Token.
   * @param token the Token from which the User´s Id is extracted
   * @return the user´s ID in the Token
   */
  public String getSubjectId(Token token)
  {
    return token.getAssertion().getSubject().getNameID().getValue();
  }
  
  /**
   * Validates a Token´s digital signature.
   * 
   * The function search for the domain declared in the token´s issuer and checks
   * the peer ´s certificate in order to validate it´s XML digital signature.
   * @param token the security Token which signature has to be validated
   * @return True if the Token´s signature is valid, otherwise false
   * @see #validateToken(HttpServletRequest request, Token token)
   */
  public boolean validateToken(Token token)
  {
    return validateToken(token, new Transaction());
  }
  
  /**
   * Validates a Token´s digital signature.
   * 
   * The function search for the domain declared in the token´s issuer and checks
   * the peer ´s certificate in order to validate it´s XML digital signature.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the HTTP Request to be used to generate the Transaction object
   * @param token the security Token which signature has to be validated
   * @return True if the Token´s signature is valid, otherwise false
   * @see #validateToken(Token token, Transaction auditTransaction)
   */
  public boolean validateToken(HttpServletRequest  request, Token token)
  {
    return validateToken(token, getTransaction(request));
  }
  
  /**
   * Validates a Token´s digital signature.
   * 
   * The function search for the domain declared in the token´s issuer and checks
   * the peer ´s certificate in order to validate it´s XML digital signature.
   * @param token the security Token which signature has to be validated
   * @param auditTransaction transaction information to be logged
   * @return True if the Token´s signature is valid, otherwise false
   */
  public boolean validateToken(Token token, Transaction auditTransaction)
  {
    String issuer = token.getAssertion().getIssuer().getValue();
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Searching certificate for: "+issuer);
    if (!config.Providers.containsKey(issuer))
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.NO_PROVIDER_INFO_FOUND, "No Provider info found for Issuer \""+issuer+"\"");
      return false;
    }
    Provider provider = config.Providers.get(issuer);
    String certPath = provider.getCertPath();
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating XML signature");
    try
    {
      SAMLUtil.validateSign(token.getAssertion(), certPath);
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATED, "XML signature valid");
      return true;
    }
    catch (Exception ex)
    {
      audit.audit(Level.INFO, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_ERROR, ex);
      return false;
    }
  }
  
  /**
   * Resolves the User´ID at other providers domains.
   * 
   * Not yet implemented: always throws an UnsupportedOperationException.
   * @param id the User´s Id in the caller´s domain
   * @return the user´s Id in a different domain.
   * @throws UnsupportedOperationException always
   */
  public String resolveIDMapping(String id)
  {
    throw new UnsupportedOperationException("Not yet implemented");
  }
  
  private List<Assertion> getAssertions(Response samlResponse, Transaction auditTransaction)
  {
    List<Assertion> assertions = new ArrayList<Assertion> ();
    if (samlResponse.getAssertions() != null)
    {
      if (!samlResponse.getAssertions().isEmpty())
      {        
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, "Assertions found");
        assertions.addAll(samlResponse.getAssertions());
      }
    }
    if (samlResponse.getEncryptedAssertions() != null)
    {
      if (!samlResponse.getEncryptedAssertions().isEmpty())
      {        
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, "Encrypted Assertions found");
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, "Decrypting assertions");
        List<Assertion> decryptedAssertions = decryptAssertions(samlResponse.getEncryptedAssertions(), auditTransaction);
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, "Assertions decrypted");
        assertions.addAll(decryptedAssertions);
      }
    }
    return assertions;
  }
  
  private List<Assertion> decryptAssertions(List<EncryptedAssertion> encryptedAssertions, Transaction auditTransaction)
  {
    List<Assertion> assertions = new ArrayList<Assertion>();
    Iterator<EncryptedAssertion> it = encryptedAssertions.iterator();
    while (it.hasNext())
    {
      EncryptedAssertion encryptedAssertion = it.next();
      try
      {
        assertions.add(SAMLUtil.decryptAssertion(encryptedAssertion, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD,
                config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD));
      }
      catch (Exception ex)
      {
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_ERROR, "Cannot decrypt assertion");
        audit.audit(Level.ERROR, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_ERROR, ex);
      }
    }
    return assertions;
  }
  
  private boolean checkAuthentication(Response samlResponse, Transaction auditTransaction) throws TokenException
  {
    String status = samlResponse.getStatus().getStatusCode().getValue();
    if (!status.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_STATUS_NOT_SUCCESS, "SAMLResponse status not success");
      throw new TokenException(status, getStatusMessage(samlResponse));
    }
    boolean containAuthenticationAssertion = false;
    List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
    Iterator<Assertion> assertionIt = assertionList.iterator();
    while (assertionIt.hasNext())
    {
      Assertion assertion = assertionIt.next();
      if (assertion.getAuthnStatements() != null)
      {
        if (!assertion.getAuthnStatements().isEmpty())
        {
          containAuthenticationAssertion = true;
          if (checkConditions(assertion, samlResponse.getIssuer().getValue(), auditTransaction))
          {
            return true;
          }
        }
      }
    }
    if (containAuthenticationAssertion)
    {
      throw new TokenException(TokenException.Type.InvalidConditions);
    }
    return false;
  }
  
  private boolean checkAuthorization(Response samlResponse, Transaction auditTransaction) throws TokenException
  {
    String status = samlResponse.getStatus().getStatusCode().getValue();
    if (!status.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_STATUS_NOT_SUCCESS, "SAMLResponse status not success");
      throw new TokenException(status, getStatusMessage(samlResponse));
    }
    boolean containAuthenticationAssertion = false;
    List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
    Iterator<Assertion> assertionIt = assertionList.iterator();
    while (assertionIt.hasNext())
    {
      Assertion assertion = assertionIt.next();
      if (assertion.getAuthzDecisionStatements() != null)
      {
        if (!assertion.getAuthzDecisionStatements().isEmpty())
        {
          containAuthenticationAssertion = true;
          if (checkConditions(assertion, samlResponse.getIssuer().getValue(), auditTransaction))
          {
            return true;
          }
        }
      }
    }
    if (containAuthenticationAssertion)
    {
      throw new TokenException(TokenException.Type.InvalidConditions);
    }
    return false;
  }
  
  /**
   * The status message of a response, or null when it carries none; the TokenException then
   * takes the description of its type.
   */
  private String getStatusMessage(Response samlResponse)
  {
    return samlResponse.getStatus().getStatusMessage() == null ? null
            : samlResponse.getStatus().getStatusMessage().getMessage();
  }
  
  private boolean checkConditions(Assertion assertion, String issuer, Transaction auditTransaction)
  {
    Provider provider = config.Providers.get(issuer);
    if (!provider.isCheckAssertionTime())
    {
      return true;
    }
    if (assertion.getConditions() != null)
    {
      if (assertion.getConditions().getNotOnOrAfter() != null)
      {
        if (assertion.getConditions().getNotOnOrAfter().isBeforeNow() == true)
        {
          audit.audit(Level.INFO, auditTransaction, AppLogEventId.CONDITIONS_NOT_FULFILLED, "Assertion condition not fulfilled: NotOnOrAfter="+assertion.getConditions().getNotOnOrAfter());
          return false;
        }
      }
    }
    if (!assertion.getSubject().getSubjectConfirmations().isEmpty())
    {
      Iterator<SubjectConfirmation> subjectConfirmationIt = assertion.getSubject().getSubjectConfirmations().iterator();
      while (subjectConfirmationIt.hasNext())
      {
        SubjectConfirmation subjectConfirmation = subjectConfirmationIt.next();
        SubjectConfirmationData subjectConfirmationData = subjectConfirmation.getSubjectConfirmationData();
        if (subjectConfirmationData.getNotOnOrAfter().isBeforeNow() == false)
        {
          return true;
        }
        else
        {
          audit.audit(Level.INFO, auditTransaction, AppLogEventId.CONDITIONS_NOT_FULFILLED, "Assertion condition not fulfilled: NotOnOrAfter="+subjectConfirmationData.getNotOnOrAfter());
        }
      }
      return false;
    }
    return true;
  }
  
  private boolean checkAttributes(Response samlResponse, Transaction auditTransaction) throws TokenException
  {
    String status = samlResponse.getStatus().getStatusCode().getValue();
    if (!status.equals("urn:oasis:names:tc:SAML:2.0:status:Success"))
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.RESPONSE_STATUS_NOT_SUCCESS, "SAMLResponse status not success");
      throw new TokenException(status, getStatusMessage(samlResponse));
    }
    boolean containAuthenticationAssertion = false;
    List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
    Iterator<Assertion> assertionIt = assertionList.iterator();
    while (assertionIt.hasNext())
    {
      Assertion assertion = assertionIt.next();
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, SAMLUtil.SAMLtoString(assertion));
      if (assertion.getAttributeStatements() != null)
      {
        if (!assertion.getAttributeStatements().isEmpty())
        {
          audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ATTRIBUTES_FOUND, "Attribute Statements found");
          audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.ASSERTION_PROCESSING_INFO, SAMLUtil.SAMLtoString(assertion));
          containAuthenticationAssertion = true;
          if (checkConditions(assertion, samlResponse.getIssuer().getValue(), auditTransaction))
          {
            return true;
          }
        }
      }
    }
    if (containAuthenticationAssertion)
    {
      throw new TokenException(TokenException.Type.InvalidConditions);
    }
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.NO_ATTRIBUTES_FOUND, "Attributes not found");
    return false;
  }
  
  private Assertion getAuthenticationAssertion(Response samlResponse, Transaction auditTransaction)
  {
    List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
    Iterator<Assertion> assertionIt = assertionList.iterator();
    while (assertionIt.hasNext())
    {
      Assertion assertion = assertionIt.next();
      if (!assertion.getAuthnStatements().isEmpty())
      {
        return assertion;
      }
    }
    return null;
  }
  
  private Assertion getAuthorizationAssertion(Response samlResponse, Transaction auditTransaction)
  {
    List<Assertion> assertionList = getAssertions(samlResponse, auditTransaction);
    Iterator<Assertion> assertionIt = assertionList.iterator();
    while (assertionIt.hasNext())
    {
      Assertion assertion = assertionIt.next();
      if (!assertion.getAuthzDecisionStatements().isEmpty())
      {
        return assertion;
      }
    }
    return null;
  }
  
  private void insertConditions(AuthnRequest authnRequest, Conditions conditions, Transaction auditTransaction)
  {
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting conditions...");
    XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
    SAMLObjectBuilder builder;
    //Scoping: target domain
    if (conditions.getTargetDomain() != null)
    {
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting target domain: "+conditions.getTargetDomain());
      builder = (SAMLObjectBuilder)builderFactory.getBuilder(Scoping.DEFAULT_ELEMENT_NAME); 
      Scoping scoping = (Scoping)builder.buildObject();
      builder = (SAMLObjectBuilder)builderFactory.getBuilder(IDPList.DEFAULT_ELEMENT_NAME); 
      IDPList idpList = (IDPList)builder.buildObject();
      builder = (SAMLObjectBuilder)builderFactory.getBuilder(IDPEntry.DEFAULT_ELEMENT_NAME); 
      IDPEntry idpEntry = (IDPEntry)builder.buildObject();
      idpEntry.setProviderID(conditions.getTargetDomain());

      authnRequest.setScoping(scoping);
      scoping.setIDPList(idpList);
      idpList.getIDPEntrys().add(idpEntry);

    }
    //Conditions: OneTimeUse, NotBefore, NotOnOrAfter, AudienceRestriction
    if ((conditions.getOneTimeUse() != null) || (conditions.getNotBefore() != null) ||
            (conditions.getNotOnOrAfter() != null) || (conditions.getAudiencieRestriction() != null))
    {
      builder = (SAMLObjectBuilder)builderFactory.getBuilder(org.opensaml.saml2.core.Conditions.DEFAULT_ELEMENT_NAME); 
      org.opensaml.saml2.core.Conditions samlConditions = (org.opensaml.saml2.core.Conditions)builder.buildObject();
      authnRequest.setConditions(samlConditions);
      //OneTimeUse
      if (conditions.getOneTimeUse() != null)
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting OneTimeUse");
        builder = (SAMLObjectBuilder)builderFactory.getBuilder(OneTimeUse.DEFAULT_ELEMENT_NAME); 
        OneTimeUse oneTimeUse = (OneTimeUse)builder.buildObject();
        samlConditions.getConditions().add(oneTimeUse);
      }
      //0..1 notBefore
      if (conditions.getNotBefore() != null)
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting NotBefore: "+conditions.getNotBefore());
        samlConditions.setNotBefore(conditions.getNotBefore());
      }
      //0..1 NotOnOrAfter
      if (conditions.getNotOnOrAfter() != null)
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting NotOnOrAfter: "+conditions.getNotOnOrAfter());
        samlConditions.setNotOnOrAfter(conditions.getNotOnOrAfter());
      }
      //0..* AudienceRestriction
      if (conditions.getAudiencieRestriction() != null)
      {
        audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.CONDITION_GENERATION_INFO, "Inserting AudienceRestriction: "+conditions.getAudiencieRestriction());
        Iterator<String> it = conditions.getAudiencieRestriction().iterator();
        while (it.hasNext())
        {
          String audienceId = it.next();
          builder = (SAMLObjectBuilder)builderFactory.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME); 
          AudienceRestriction audienceRestriction = (AudienceRestriction)builder.buildObject();
          builder = (SAMLObjectBuilder)builderFactory.getBuilder(Audience.DEFAULT_ELEMENT_NAME); 
          Audience audience = (Audience)builder.buildObject();
          audience.setAudienceURI(audienceId);
          audienceRestriction.getAudiences().add(audience);
          samlConditions.getAudienceRestrictions().add(audienceRestriction);
        }
      }
    }
  }
  
  /**
   * Gets the URL of the IA Application.
   * @return the IA URL
   */
  public String getIaUrl()
  {
    return config.Providers.get(getIaId()).getUrl();
  }
  
  /**
   * Sets the ID of the IA Application for the requests that the calling thread sends.
   * @param iaId The ID of the IA application
   * @see ClientConfig
   */
  public void setIaId(String iaId)
  {
    this.iaId.set(iaId);
  }  
  
  /**
   * Gets the ID of the IA Application: the one set by the calling thread, or else the configured one.
   * @return the ID of the IA Application
   * @see ClientConfig
   */
  public String getIaId()
  {
    return iaId.get() != null ? iaId.get() : config.GARREVEL_IA_ID;
  }
  
  /**
   * Sends a SAML Response to the application for which the application 
   * requested a Token to the Issuer.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @return a Response object with the tokens and the id of the original request
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, response, providerId, providerCSUrl, new Transaction());
  }
  
  /**
   * Sends a SAML Response to the application for which the application 
   * requested a Token to the Issuer.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * The object Transaction will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param request the HTTP Request containing the original request
   * @param response the outcoming HTTP Response
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @return a Response object with the tokens and the id of the original request
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletRequest request, HttpServletResponse response, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, response, providerId, providerCSUrl, getTransaction(request));
  }
  
  /**
   * Sends a SAML Response to the application for which the application 
   * requested a Token to the Issuer.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @param auditTransaction transaction information to be logged
   * @return a Response object with the tokens and the id of the original request
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String providerId, String providerCSUrl, Transaction auditTransaction) throws Exception
  {
    return sendResponse(requestId, tokens, response, "urn:oasis:names:tc:SAML:2.0:status:Success", providerId, providerCSUrl, auditTransaction);
  }
 
  /**
   * Sends a SAML Response with a status message.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @return a Response object with the tokens, the status code and the statusMessage
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String statusCode, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, response, statusCode, null, providerId, providerCSUrl);
  }
  
  /**
   * Sends a SAML Response with a status message.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @param statusMessage the message to be sent for the current request
   * @return a Response object with the tokens, the status code and the statusMessage
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, response, statusCode, statusMessage, providerId, providerCSUrl, new Transaction());
  }
  
  /**
   * Sends a SAML Response with a status code.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The object Transaction will be gathered using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param request the HTTP Request containing the original request
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @return a Response object with the tokens and the status code
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletRequest request, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletRequest request, HttpServletResponse response, String statusCode, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, request, response, statusCode, null, providerId, providerCSUrl);
  }
  
  /**
   * Sends a SAML Response with a status message.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param request the HTTP Request containing the original request
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @param statusMessage the message to be sent for the current request
   * @return a Response object with the tokens, the status code and the statusMessage
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletRequest request, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl) throws Exception
  {
    return sendResponse(requestId, tokens, response, statusCode, statusMessage, providerId, providerCSUrl, getTransaction(request));
  }
  
  /**
   * Sends a SAML Response with a status message.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @param auditTransaction transaction information to be logged
   * @return a Response object with the tokens and the id of the original request
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String statusMessage, String provider, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String statusCode, String providerId, String providerCSUrl, Transaction auditTransaction) throws Exception
  {
    return sendResponse(requestId, tokens, response, statusCode, null, providerId, providerCSUrl, auditTransaction);
  }
  
  /**
   * Sends a SAML Response with a status message.
   * 
   * Returns a SAML Response containing the Tokens
   * specified in tokenList for the Service Provider pointed by providerCSUrl.
   * The id of the outcoming Response will be that contained in the original Request.
   * @param requestId the id of the original request
   * @param tokens a list of tokens that have to be sent to the user´s browser
   * @param response the outcoming HTTP Response
   * @param statusCode the status to be sent to the user´s browser
   * @param providerId the SP Application that requested the Token
   * @param providerCSUrl the providers Consumer Service URL
   * @param statusMessage the message to be sent for the current request
   * @param auditTransaction transaction information to be logged
   * @return a Response object with the tokens and the id of the original request
   * @throws Exception if an error occurs during the generation or item 
   * (binding, security or configuration problems,..) 
   * @see #sendResponse(String requestId, List tokenList, HttpServletResponse response, String statusCode, String provider, String providerCSUrl, Transaction auditTransaction)
   */
  public Response sendResponse(String requestId, List<Token> tokens, HttpServletResponse response, String statusCode, String statusMessage, String providerId, String providerCSUrl, Transaction auditTransaction) throws Exception
  {
    List assertions = getAssertions(tokens);
    Provider provider = config.Providers.get(providerId);
    if (provider.isSignOutcomingTokens())
    {
      Iterator<Assertion> it = assertions.iterator();
      while (it.hasNext())
      {
        Assertion assertion = it.next();
        SAMLUtil.signXML(assertion, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD,
                config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD);
      }
    }
    if (provider.isEncryptAssertions())
    {
      List<EncryptedAssertion> encryptedAssertions = new ArrayList<EncryptedAssertion>();
      Iterator<Assertion> it = assertions.iterator();
      while (it.hasNext())
      {
        Assertion assertion = it.next();
        if (!config.Providers.containsKey(providerId))
        {
          audit.audit(Level.ERROR, auditTransaction, AppLogEventId.NO_PROVIDER_INFO_FOUND, "No Provider info found for Issuer \""+providerId+"\"");
        }
        String certPath = provider.getCertPath();
        encryptedAssertions.add(SAMLUtil.encryptAssertion(assertion, certPath));
      }
      assertions = encryptedAssertions;
    }
    Response outcomingResponse = SAMLUtil.createResponse(config.GARREVEL_CLIENT_ID, requestId, providerCSUrl, assertions);
    outcomingResponse.getStatus().getStatusCode().setValue(statusCode);
    if (statusMessage != null)
    {
      outcomingResponse.getStatus().getStatusMessage().setMessage(statusMessage);
    }
    if (provider.isSignMessages())
    {
      SAMLUtil.signXML(outcomingResponse, config.API_PKCS12_PATH, config.API_PKCS12_PASSWORD, 
              config.API_PKCS12_CERT_ALIAS, config.API_PRIVATE_KEY_PASSWORD);
    }
    audit.audit(Level.INFO, auditTransaction, AppLogEventId.OUTGOING_RESPONSE_INFO, "outgoing Response: "+SAMLUtil.SAMLtoString(outcomingResponse));
    SAMLUtil.httpPost(response, providerCSUrl, outcomingResponse, providerCSUrl, config.TEMPLATE);
    return outcomingResponse;    
  }
      
  private void validateSignature(SignableSAMLObject samlMessage, Transaction auditTransaction) throws FileNotFoundException, CertificateException, ValidationException
  {
    String issuer = getIssuer(samlMessage);
    audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Searching certificate for: "+issuer);
    if (!config.Providers.containsKey(issuer))
    {
      audit.audit(Level.ERROR, auditTransaction, AppLogEventId.NO_PROVIDER_INFO_FOUND, "No Provider info found for Issuer \""+issuer+"\"");
      throw new CertificateException();
    } 
    Provider provider = config.Providers.get(issuer);
    if (provider.isCheckSignatures())
    {
      String certPath = provider.getCertPath();
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "Validating XML signature");
      SAMLUtil.validateSign(samlMessage, certPath);
      audit.audit(Level.DEBUG, auditTransaction, AppLogEventId.SIGNATURE_VALIDATION_INFO, "XML signature valid");
    }
  }
  
  
  private String getIssuer(SAMLObject samlObject)
  {
    if  (samlObject instanceof StatusResponseType)
    {
      return ((StatusResponseType)samlObject).getIssuer().getValue();
    }
    else if  (samlObject instanceof RequestAbstractType)
    {
      return ((RequestAbstractType)samlObject).getIssuer().getValue();
    }
    return null;
  }
  /**
   * Gets the URL where to send SAML Responses from the IA. 
   * @return the default URL where the IA sends a SAML Response to the SP
   */
  public String getResponseURL()
  {
    return config.RESPONSE_URL;
  }

  /**
   * Sets the ResponseURL of the application which will receive the SAML 
   * response from the IA.
   * @param responseURL the URL where to send SAML response to this SP
   */
  public void setResponseURL(String responseURL)
  {
    config.RESPONSE_URL = responseURL;
  }
    
  private Transaction getTransaction(HttpServletRequest request)
  {
    Object attribute = request.getAttribute(IAClient.TRANSACTION_ATTRIBUTE);
    Transaction transaction;
    if (attribute != null)
    {
      try 
      {
        transaction = (Transaction)attribute;
      }
      catch (ClassCastException ex)
      {
        transaction = new Transaction();
      }
    }
    else 
    {
      transaction = new Transaction();
    }
    return transaction;
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributeNames a list of the Names of attributes to be asserted
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, String subjectId, List<String> attributeNames)
  {
    return requestAttributes(request, response, subjectId, attributeNames, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param attributeNames a list of the Names of attributes to be asserted
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, String subjectId, List<String> attributeNames, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, subjectId, generateAttributes(attributeNames), auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributeNames a list of the Names of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, List<String> attributeNames, List<Token> tokens)
  {
    return requestAttributes(request, response, attributeNames, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param attributeNames a list of the Names of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, List<String> attributeNames, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, generateAttributes(attributeNames), tokens, auditTransaction);
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * The object Transaction will be created using {@link #getTransaction(javax.servlet.http.HttpServletRequest)  getTransaction}.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributeNames a list of the Names of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, List<String> attributeNames, String subjectId, String subjectDomain, List<Token> tokens)
  {
    return requestAttributes(request, response,attributeNames, subjectId, subjectDomain, tokens, getTransaction(request));
  }
  
  /**
   * Sends to the IA a Request for an SAML attribute assertion.
   * 
   * Requests for a SAML Token Attribute Assertion to enrich the current session 
   * with user´s profile information.
   * @param request the current HTTP Request from the user agent
   * @param response the outgoing Response to the user agent
   * @param subjectId the user´s ID
   * @param subjectDomain the domain of user´s ID
   * @param attributeNames a list of the Names of attributes to be asserted
   * @param tokens a list of security Tokens to be sent
   * @param auditTransaction transaction information to be logged
   * @return A RequestResult object containing the the AttributeQuery containing the request to the IA, the id of the request and the status of the request.
   */
  public RequestResult requestAttributes(HttpServletRequest request, HttpServletResponse response, List<String> attributeNames, String subjectId, String subjectDomain, List<Token> tokens, Transaction auditTransaction)
  {
    return requestAttributeAssertion(request, response, generateAttributes(attributeNames), subjectId, subjectDomain, tokens, auditTransaction);
  }
  
  private List<Attribute> generateAttributes(List<String> attributeNames)
  {
    List<Attribute> attributes = new ArrayList<Attribute>();
    for(String attributeName:attributeNames)
    {
      attributes.add(new Attribute(attributeName));
    }
    return attributes;
  }
}
