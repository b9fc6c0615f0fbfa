/*
 * Holds process-wide lookup tables in static HashMaps that tie outgoing message IDs back to the
 * RequestMessage that caused them. Other tables tie requests to their provider maps and to the
 * tokens gathered from responses. Each table has a link, a get and a remove method. Entries stay
 * until remove is called, and get returns null for an unknown key. Every method is synchronized
 * on the class, because requests on different threads link, read and remove at the same time.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.identityaggregator.commons.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestLinker {
	
	private static HashMap<String,RequestMessage> requestMap = new HashMap<String, RequestMessage>();
	/**
	 * Keyed by RequestMessage object; neither RequestMessage nor SAMLRequestMessage overrides
	 * equals or hashCode, so for SAMLRequestMessage keys lookups match only the same instance.
	 */
	private static HashMap<RequestMessage,Map> providersMap = new HashMap<RequestMessage, Map>();
	private static HashMap<RequestMessage,List<Token>> tokensMap = new HashMap<RequestMessage, List<Token>>();
	private static HashMap<String,Map<HttpServletRequest,RequestMessage>> authenticationMap = new HashMap<String,Map<HttpServletRequest,RequestMessage>>();
	private static HashMap<String,List<Token>> authenticationTokensMap = new HashMap<String,List<Token>>();
	
	/**
	 * Keyed by the ID of the outgoing message, so a response's inResponseTo value can find it
	 * later; linking the same ID again replaces the earlier request.
	 */
	public static synchronized void linkRequest(String outcomingId, RequestMessage requestMessage) {
		requestMap.put(outcomingId, requestMessage);
	}
	
	public static synchronized RequestMessage getRequest(String inResponseTo) {
		return requestMap.get(inResponseTo);
	}
	
	public static synchronized void removeLink(String inResponseTo) {
		requestMap.remove(inResponseTo);
	}
	
	public static synchronized void linkProvidersMap(RequestMessage requestMessage, Map providers) {
		providersMap.put(requestMessage, providers);
	}
	
	public static synchronized Map getProvidersMap(RequestMessage requestMessage) {
		return providersMap.get(requestMessage);
	}
	
	public static synchronized void removeProvidersMap(RequestMessage requestMessage) {
		providersMap.remove(requestMessage);
	}
	
	/**
	 * Unlike the other link methods, this one appends: two calls with lists of 2 and 3 tokens
	 * leave 5 stored. The list is created on first use.
	 */
	public static synchronized void LinkResponseTokens(RequestMessage requestMessage, List<Token> tokens) {
		
		if (!tokensMap.containsKey(requestMessage)) {
			tokensMap.put(requestMessage, new ArrayList<Token>());
		}
		List<Token> storedTokens = tokensMap.get(requestMessage);
		storedTokens.addAll(tokens);
	}
	
	/**
	 * Returns the stored list itself, or null if no tokens were ever linked for this request.
	 */
	public static synchronized List<Token> getResponseTokens(RequestMessage requestMessage) {
		return tokensMap.get(requestMessage);
	}
	
	public static synchronized void removeResponseTokens(RequestMessage requestMessage) {
		tokensMap.remove(requestMessage);
	}
	
	/**
	 * Maps an authentication request ID to a map from servlet request to RequestMessage; linking
	 * the same ID again replaces the earlier map.
	 */
	public static synchronized void linkAuthenticationRequest(String authnReqId, Map<HttpServletRequest,RequestMessage> request) {
		authenticationMap.put(authnReqId, request);
	}

	public static synchronized Map<HttpServletRequest,RequestMessage> getAuthenticationLink(String authnReqId) {
		return authenticationMap.get(authnReqId);
	}
	
	public static synchronized void removeAuthenticationLink(String authnReqId) {
		authenticationMap.remove(authnReqId);
	}

	/**
	 * Stores the caller's list itself and replaces any earlier list for the same ID, rather than
	 * appending as LinkResponseTokens does.
	 */
	public static synchronized void linkAuthenticationTokens(String attrReqId, List<Token> authnTokens) {
		authenticationTokensMap.put(attrReqId, authnTokens);
	}
	
	public static synchronized List<Token> getAuthenticationTokens(String attrReqId) {
		return authenticationTokensMap.get(attrReqId);
	}
	
	public static synchronized void removeAuthenticationTokens(String attrReqId) {
		authenticationTokensMap.remove(attrReqId);
	}
	
}
