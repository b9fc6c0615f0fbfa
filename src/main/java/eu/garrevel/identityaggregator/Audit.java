/*
 * Records audit events for the identity aggregator and sends each one to one of two delegates
 * chosen from configuration. Protocol and authorization events go to one delegate, and application
 * log events go to the other. initAudit must run before any instance is built, because the
 * constructor reads the static configuration it stores. For each servlet request, initRequest
 * registers a Transaction that every event logged for that request shares until clearRequest
 * removes it. The audit_ methods build fixed English messages and reach the delegates through the
 * generic audit overloads; their request-based forms first look up the request's Transaction.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.AuditFactory;
import eu.garrevel.commons.audit.Transaction;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

public class Audit {

    /**
     * Shared by all instances and keyed by the request object, so events logged while one request
     * is handled land in the same Transaction. It is synchronized, because requests on different
     * threads register and look up their transactions at the same time. It is created only by
     * initAudit, so initRequest, clearRequest or getRequestTransaction called before initAudit
     * throw NullPointerException.
     */
    private static Map<ServletRequest, Transaction> transactions;
    public static final String TRANSACTION_ATTRIBUTE = "AuditTransaction";

    /**
     * Common type of the two event id enums, so a delegate can accept either family; the string it
     * returns is the id written into the log line or audit record.
     */
    public static interface EventId {

        public String getEventId();
    }

    /**
     * Each delegate maps every constant one to one: AuditLocal picks the log4j method of the same
     * name and AuditServer picks the audit library level of the same name.
     */
    public static enum Level {

        DEBUG, ERROR, INFO, TRACE, WARN
    };

    /**
     * Every overload taking this type is routed to garrevelAuditDelegate, which is the audit
     * server whenever ENABLE_AUDIT_SYSTEM is set and a local logger otherwise.
     */
    public static enum GarrevelEventId implements EventId {

        AUTHZ_PERMITTED_BY_POLICY,
        AUTHZ_DENIED_BY_POLICY,
        AUTHZ_PERMITTED_BY_USER,
        AUTHZ_DENIED_BY_USER,
        ATTR_RELEASE,
        AUTHZ_TOKEN_RELEASE,
        ATTR_TRANSLATION,
        AUTHENTICATION,
        AUTHN_REQ_SENT,
        AUTHN_RESP_SENT,
        AUTHN_REQ_RECEIVED,
        AUTHN_RESP_RECEIVED,
        ATTR_REQ_SENT,
        ATTR_RESP_SENT,
        ATTR_REQ_RECEIVED,
        ATTR_RESP_RECEIVED,
        AUTHZ_REQ_SENT,
        AUTHZ_RESP_SENT,
        AUTHZ_REQ_RECEIVED,
        AUTHZ_RESP_RECEIVED,
        UNKNOWN_MESSAGE_RECEIVED;

        /**
         * The constant name is the recorded id, so AUTHZ_TOKEN_RELEASE is stored as
         * "AUTHZ_TOKEN_RELEASE"; renaming a constant changes what appears in existing audit
         * trails.
         */
        public String getEventId() {
            return this.name();
        }
    };

    /**
     * Overloads taking this type go to appLogAuditDelegate, which reaches the audit server only
     * when both ENABLE_AUDIT_SYSTEM and ENABLE_LOG_TO_AUDIT_SYSTEM are set.
     */
    public static enum AppLogEventId implements EventId {

        IA_INITIALIZATION_INFO,
        IA_INITIALIZATION_ERROR,
        IA_CS_INITIALIZATION_INFO,
        IA_CS_INITIALIZATION_ERROR,
        IA_CONNECTOR_INSTANTIATION_ERROR,
        TOKEN_PROCESSING_ERROR,
        SIGNATURE_VALIDATION_INFO,
        SIGNATURE_VALIDATION_ERROR,
        INVALID_SIGNATURE,
        REQUEST_PROCESSING_INFO,
        REQUEST_PROCESSING_ERROR,
        RESPONSE_PROCESSING_INFO,
        RESPONSE_PROCESSING_ERROR,
        RESPONSE_GENERATION_ERROR,
        ATTRIBUTE_TRANSLATION_INFO,
        ATTRIBUTE_TRANSLATION_ERROR,
        ID_TRANSLATION_INFO,
        ID_TRANSLATION_ERROR,
        AUTHORIZATION_INFO,
        AUTHORIZATION_ERROR,
        UNAUTHORIZED_REQUEST,
        POLICY_EVALUATION_INFO,
        POLICY_EVALUATION_ERROR,
        INTERNAL_POLICIES_NOT_FOUND,
        DISCOVERY_INFO,
        USER_ORIGIN_NOT_FOUND,
        DESTINATION_NOT_FOUND,
        WAYF_INFO,
        WAYF_ERROR;

        public String getEventId() {
            return this.name();
        }
    };
    /**
     * Makes initAudit run its body once; static state is shared by every Audit instance in the
     * class loader.
     */
    private static boolean initialized = false;
    private static IdentityAggregator_Config iaConfig;
    /**
     * Both delegates are set in the constructor on every path, so neither is null once an instance
     * exists.
     */
    private AuditDelegate garrevelAuditDelegate;
    private AuditDelegate appLogAuditDelegate;

    /**
     * Only the first call has any effect: later calls, even with a different config, leave the
     * map, the stored config and the audit library untouched.
     */
    public static void initAudit(IdentityAggregator_Config config) {
        if (!initialized) {
            transactions = Collections.synchronizedMap(new HashMap<ServletRequest, Transaction>());
            iaConfig = config;
            // The audit library is initialised only under the same flag that makes the constructor
            // create AuditServer instances, so AuditFactory.getAudit is never reached without this
            // init.
            if (config.ENABLE_AUDIT_SYSTEM) {
                AuditFactory.init(config.AUDIT_SERVER_CONFIG_PATH, config.API_PKCS12_PATH,
                        config.API_PKCS12_PASSWORD, config.API_PKCS12_CERT_ALIAS,
                        config.API_PRIVATE_KEY_PASSWORD, config.DOMAIN, config.ID);
            }
            initialized = true;
        }
    }

    /**
     * Delegate choice: audit system off gives two local loggers; audit system on sends Garrevel
     * events to the server and application events to the server or to a local logger depending on
     * ENABLE_LOG_TO_AUDIT_SYSTEM.
     */
    public Audit(String handlerName) {
        if (iaConfig.ENABLE_AUDIT_SYSTEM) {
            this.garrevelAuditDelegate = new AuditServer(handlerName);
            if (iaConfig.ENABLE_LOG_TO_AUDIT_SYSTEM) {
                this.appLogAuditDelegate = new AuditServer(handlerName);
            }
            else {
                this.appLogAuditDelegate = new AuditLocal(handlerName, iaConfig.LOG_CONFIG_PATH);
            }
        }
        else {
            this.garrevelAuditDelegate = new AuditLocal(handlerName, iaConfig.LOG_CONFIG_PATH);
            this.appLogAuditDelegate = new AuditLocal(handlerName, iaConfig.LOG_CONFIG_PATH);
        }        
    }

    /**
     * Replaces any Transaction already stored for the same request; pair it with clearRequest,
     * because the map keeps the request and its Transaction until removed.
     */
    public static void initRequest(ServletRequest request) {
        transactions.put(request, new Transaction());
    }

    public static void clearRequest(ServletRequest request) {
        transactions.remove(request);
    }

    /**
     * Request-based forms resolve the Transaction and then rely on overload resolution by event id
     * type to reach the matching delegate.
     */
    public void audit(Level level, ServletRequest request, GarrevelEventId eventId, String msg) {
        this.audit(level, this.getRequestTransaction(request), eventId, msg);
    }

    public void audit(Level level, ServletRequest request, GarrevelEventId eventId, Exception ex) {
        this.audit(level, this.getRequestTransaction(request), eventId, ex);
    }

    /**
     * Single exit point for Garrevel events; the Transaction is passed through unchanged.
     */
    public void audit(Level level, Transaction transaction, GarrevelEventId eventId, String msg) {
        this.garrevelAuditDelegate.audit(level, transaction, eventId, msg);
    }

    public void audit(Level level, Transaction transaction, GarrevelEventId eventId, Exception ex) {
        this.garrevelAuditDelegate.audit(level, transaction, eventId, ex);
    }
    
    public void audit(Level level, ServletRequest request, AppLogEventId eventId, String msg) {
        this.audit(level, this.getRequestTransaction(request), eventId, msg);
    }

    public void audit(Level level, ServletRequest request, AppLogEventId eventId, Exception ex) {
        this.audit(level, this.getRequestTransaction(request), eventId, ex);
    }

    /**
     * Single exit point for application log events.
     */
    public void audit(Level level, Transaction transaction, AppLogEventId eventId, String msg) {
        this.appLogAuditDelegate.audit(level, transaction, eventId, msg);
    }

    public void audit(Level level, Transaction transaction, AppLogEventId eventId, Exception ex) {
        this.appLogAuditDelegate.audit(level, transaction, eventId, ex);
    }
    
    /**
     * For a request never registered, or already cleared, a new Transaction is returned but not
     * stored, so two events from such a request get different transactions and cannot be
     * correlated.
     */
    public Transaction getRequestTransaction(ServletRequest request) {
        Transaction transaction = transactions.get(request);
        if (transaction == null) {
            return new Transaction();
        }
        return transaction;
    }

    /**
     * Each request-based helper only resolves the Transaction and delegates to the
     * Transaction-based helper of the same name, which defines the message text; the user-consent
     * authorization events have only Transaction-based forms.
     */
    public void audit_AUTHZ_PERMITTED_BY_POLICY(Level level, ServletRequest request, String originIssuer, List<String> attrNames, String subjectIdentity) {
        this.audit_AUTHZ_PERMITTED_BY_POLICY(level, this.getRequestTransaction(request), originIssuer, attrNames, subjectIdentity);
    }

    public void audit_AUTHZ_DENIED_BY_POLICY(Level level, ServletRequest request, String originIssuer, List<String> attrNames, String subjectIdentity) {
        this.audit_AUTHZ_DENIED_BY_POLICY(level, this.getRequestTransaction(request), originIssuer, attrNames, subjectIdentity);
    }

    /**
     * With a request, only the list variant of ATTR_RELEASE is available; the single-attribute
     * variant takes a Transaction.
     */
    public void audit_ATTR_RELEASE(Level level, ServletRequest request, String originIssuer, List<String> attrNames, String subjectIdentity) {
        this.audit_ATTR_RELEASE(level, this.getRequestTransaction(request), originIssuer, attrNames, subjectIdentity);
    }

    public void audit_AUTHZ_TOKEN_RELEASE(Level level, ServletRequest request, String originIssuer, List<String> attrNames, String subjectIdentity, Date date) {
        this.audit_AUTHZ_TOKEN_RELEASE(level, this.getRequestTransaction(request), originIssuer, attrNames, subjectIdentity, date);
    }

    public void audit_ATTR_TRANSLATION(Level level, ServletRequest request, String attrName, String newAttrName, String subjectIdentity) {
        this.audit_ATTR_TRANSLATION(level, this.getRequestTransaction(request), attrName, newAttrName, subjectIdentity);
    }

    public void audit_AUTHENTICATION(Level level, ServletRequest request, String originIssuer, String subjectIdentity) {
        this.audit_AUTHENTICATION(level, this.getRequestTransaction(request), originIssuer, subjectIdentity);
    }

    public void audit_AUTHN_REQ_SENT(Level level, ServletRequest request, String messageId, String destination) {
        this.audit_AUTHN_REQ_SENT(level, this.getRequestTransaction(request), messageId, destination);
    }

    public void audit_AUTHN_RESP_SENT(Level level, ServletRequest request, String messageId, String destination, String requestId) {
        this.audit_AUTHN_RESP_SENT(level, this.getRequestTransaction(request), messageId, destination, requestId);
    }

    public void audit_AUTHN_REQ_RECEIVED(Level level, ServletRequest request, String messageId, String issuer) {
        this.audit_AUTHN_REQ_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer);
    }

    public void audit_AUTHN_RESP_RECEIVED(Level level, ServletRequest request, String messageId, String issuer, String requestId) {
        this.audit_AUTHN_RESP_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer, requestId);
    }

    public void audit_ATTR_REQ_SENT(Level level, ServletRequest request, String messageId, String destination) {
        this.audit_ATTR_REQ_SENT(level, this.getRequestTransaction(request), messageId, destination);
    }

    public void audit_ATTR_RESP_SENT(Level level, ServletRequest request, String messageId, String destination, String requestId) {
        this.audit_ATTR_RESP_SENT(level, this.getRequestTransaction(request), messageId, destination, requestId);
    }

    public void audit_ATTR_REQ_RECEIVED(Level level, ServletRequest request, String messageId, String issuer) {
        this.audit_ATTR_REQ_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer);
    }

    public void audit_ATTR_RESP_RECEIVED(Level level, ServletRequest request, String messageId, String issuer, String requestId) {
        this.audit_ATTR_RESP_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer, requestId);
    }

    public void audit_AUTHZ_REQ_SENT(Level level, ServletRequest request, String messageId, String destination) {
        this.audit_AUTHZ_REQ_SENT(level, this.getRequestTransaction(request), messageId, destination);
    }

    public void audit_AUTHZ_RESP_SENT(Level level, ServletRequest request, String messageId, String destination, String requestId) {
        this.audit_AUTHZ_RESP_SENT(level, this.getRequestTransaction(request), messageId, destination, requestId);
    }

    public void audit_AUTHZ_REQ_RECEIVED(Level level, ServletRequest request, String messageId, String issuer) {
        this.audit_AUTHZ_REQ_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer);
    }

    public void audit_AUTHZ_RESP_RECEIVED(Level level, ServletRequest request, String messageId, String issuer, String requestId) {
        this.audit_AUTHZ_RESP_RECEIVED(level, this.getRequestTransaction(request), messageId, issuer, requestId);
    }

    public void audit_UNKNOWN_MESSAGE_RECEIVED(Level level, ServletRequest request) {
        this.audit_UNKNOWN_MESSAGE_RECEIVED(level, this.getRequestTransaction(request));
    }
    //Define message formats

    public void audit_AUTHZ_PERMITTED_BY_POLICY(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity) {
        // Every list-based message goes through toAuditMsgString, so an empty attrNames throws
        // IllegalArgumentException before anything is logged; with ["mail","cn"] the text reads
        // "...for attributes mail, cn of user...".
        audit(level, transaction, GarrevelEventId.AUTHZ_PERMITTED_BY_POLICY, "Authorization granted by policy to " + originIssuer + " for attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + ".");
    }

    public void audit_AUTHZ_DENIED_BY_POLICY(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.AUTHZ_DENIED_BY_POLICY, "Authorization denied by policy to " + originIssuer + " for attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + ".");
    }

    public void audit_AUTHZ_PERMITTED_BY_USER(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.AUTHZ_PERMITTED_BY_USER, "Authorization granted by user consent to " + originIssuer + " for attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + ".");
    }

    public void audit_AUTHZ_DENIED_BY_USER(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.AUTHZ_DENIED_BY_USER, "Authorization denied by user consent to " + originIssuer + " for attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + ".");
    }

    /**
     * Single-attribute variant; it does no list joining, so it has no empty-input check.
     */
    public void audit_ATTR_RELEASE(Level level, Transaction transaction, String originIssuer, String attrName, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.ATTR_RELEASE, "Attribute " + attrName + " of user " + subjectIdentity + " released to " + originIssuer + ".");
    }

    public void audit_ATTR_RELEASE(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.ATTR_RELEASE, "Attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + " released to " + originIssuer + ".");
    }

    public void audit_AUTHZ_TOKEN_RELEASE(Level level, Transaction transaction, String originIssuer, List<String> attrNames, String subjectIdentity, Date date) {
        // The empty check comes first because toAuditMsgString throws on an empty list; an empty
        // list yields the shorter message without "for attributes", and a null date throws
        // NullPointerException in either branch.
        if (attrNames.isEmpty())
        audit(level, transaction, GarrevelEventId.AUTHZ_TOKEN_RELEASE, "Authorization token released to " + originIssuer + " of user " + subjectIdentity + " until " + date.toString() + ".");
        else
            audit(level, transaction, GarrevelEventId.AUTHZ_TOKEN_RELEASE, "Authorization token released to " + originIssuer + " for attributes " + this.toAuditMsgString(attrNames) + " of user " + subjectIdentity + " until " + date.toString() + ".");
    }

    public void audit_ATTR_TRANSLATION(Level level, Transaction transaction, String attrName, String newAttrName, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.ATTR_TRANSLATION, "Attribute " + attrName + " of user " + subjectIdentity + " translated to " + newAttrName + ".");
    }

    public void audit_AUTHENTICATION(Level level, Transaction transaction, String originIssuer, String subjectIdentity) {
        audit(level, transaction, GarrevelEventId.AUTHENTICATION, "User " + subjectIdentity + " Authenticated to " + originIssuer + ".");
    }

    public void audit_AUTHN_REQ_SENT(Level level, Transaction transaction, String messageId, String destination) {
        audit(level, transaction, GarrevelEventId.AUTHN_REQ_SENT, "Sent authentication request with id " + messageId + " to " + destination + ".");
    }

    public void audit_AUTHN_RESP_SENT(Level level, Transaction transaction, String messageId, String destination, String requestId) {
        // When DISABLE_MSG_CORRELATION_AUDIT is set the request id clause is dropped: messageId
        // m1, destination d and requestId r1 give "Sent authentication response with id m1 to d in
        // response to request with id r1." or, with the flag set, "Sent authentication response
        // with id m1 to d.".
        audit(level, transaction, GarrevelEventId.AUTHN_RESP_SENT, "Sent authentication response with id " + messageId + " to " + destination + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_AUTHN_REQ_RECEIVED(Level level, Transaction transaction, String messageId, String issuer) {
        audit(level, transaction, GarrevelEventId.AUTHN_REQ_RECEIVED, "Received authentication request with id " + messageId + " from " + issuer + ".");
    }

    public void audit_AUTHN_RESP_RECEIVED(Level level, Transaction transaction, String messageId, String issuer, String requestId) {
        // The same correlation flag governs every response message, both sent and received.
        audit(level, transaction, GarrevelEventId.AUTHN_RESP_RECEIVED, "Received authentication response with id " + messageId + " from " + issuer + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_ATTR_REQ_SENT(Level level, Transaction transaction, String messageId, String destination) {
        audit(level, transaction, GarrevelEventId.ATTR_REQ_SENT, "Sent attribute request with id " + messageId + " to " + destination + ".");
    }

    public void audit_ATTR_RESP_SENT(Level level, Transaction transaction, String messageId, String destination, String requestId) {
        audit(level, transaction, GarrevelEventId.ATTR_RESP_SENT, "Sent attribute response with id " + messageId + " to " + destination + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_ATTR_REQ_RECEIVED(Level level, Transaction transaction, String messageId, String issuer) {
        audit(level, transaction, GarrevelEventId.ATTR_REQ_RECEIVED, "Received attribute request with id " + messageId + " from " + issuer + ".");
    }

    public void audit_ATTR_RESP_RECEIVED(Level level, Transaction transaction, String messageId, String issuer, String requestId) {
        audit(level, transaction, GarrevelEventId.ATTR_RESP_RECEIVED, "Received attribute response with id " + messageId + " from " + issuer + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_AUTHZ_REQ_SENT(Level level, Transaction transaction, String messageId, String destination) {
        audit(level, transaction, GarrevelEventId.AUTHZ_REQ_SENT, "Sent Authorization request with id " + messageId + " to " + destination + ".");
    }

    public void audit_AUTHZ_RESP_SENT(Level level, Transaction transaction, String messageId, String destination, String requestId) {
        audit(level, transaction, GarrevelEventId.AUTHZ_RESP_SENT, "Sent Authorization response with id " + messageId + " to " + destination + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_AUTHZ_REQ_RECEIVED(Level level, Transaction transaction, String messageId, String issuer) {
        audit(level, transaction, GarrevelEventId.AUTHZ_REQ_RECEIVED, "Received Authorization request with id " + messageId + " from " + issuer + ".");
    }

    public void audit_AUTHZ_RESP_RECEIVED(Level level, Transaction transaction, String messageId, String issuer, String requestId) {
        audit(level, transaction, GarrevelEventId.AUTHZ_RESP_RECEIVED, "Received Authorization response with id " + messageId + " from " + issuer + (iaConfig.DISABLE_MSG_CORRELATION_AUDIT ? "" : " in response to request with id " + requestId) + ".");
    }

    public void audit_UNKNOWN_MESSAGE_RECEIVED(Level level, Transaction transaction) {
        // Carries no detail beyond the event id and the transaction.
        audit(level, transaction, GarrevelEventId.UNKNOWN_MESSAGE_RECEIVED, "Unknown message received.");
    }

    /**
     * Joins names in list order with ", ": ["a","b","c"] gives "a, b, c" and ["a"] gives "a" with
     * no separator; repeated string concatenation makes the cost grow with list length.
     */
    private String toAuditMsgString(List<String> attrNames) {
        Iterator<String> attrNamesIterator = attrNames.iterator();

        if (attrNamesIterator.hasNext()) {
            String auditMsgString = attrNamesIterator.next();
            while (attrNamesIterator.hasNext()) {
                auditMsgString += ", " + attrNamesIterator.next();
            }
            return auditMsgString;
        } else {
            // An empty list is rejected rather than rendered as an empty string, so callers with
            // possibly empty lists must check first, as audit_AUTHZ_TOKEN_RELEASE does.
            throw new IllegalArgumentException("No attributes specified.");
        }
    }
}
