/*
 * Routes audit events from client code either to the central audit system or to a local log4j
 * logger, depending on the shared ClientConfig. initAudit stores the configuration and, when
 * audit-system logging is enabled, initializes AuditFactory. It must run before any Audit is
 * constructed, because the constructor reads the stored configuration to choose an AuditServer or
 * AuditLocal delegate. Each servlet request gets a Transaction through initRequest, and the
 * request-based overloads look that transaction up before handing everything to the delegate.
 */
package eu.garrevel.identityaggregator.client;

import eu.garrevel.commons.audit.AuditFactory;
import eu.garrevel.commons.audit.Transaction;

import javax.servlet.ServletRequest;

public class Audit {
    /**
     * Request attribute name under which initRequest stores the Transaction and getTransaction
     * reads it back.
     */
    public static final String TRANSACTION_ATTRIBUTE = "AuditTransaction";

    public enum Level {
        DEBUG,
        ERROR,
        INFO,
        TRACE,
        WARN,
    }

    /**
     * Supplies the event identifier text the delegates log; AppLogEventId answers with its
     * constant name, e.g. ATTRIBUTES_FOUND.
     */
    public interface EventId {
        String getEventId();
    }

    private static boolean initialized = false;
    
    /**
     * Set by initAudit and read by every constructor call; while it is null, new Audit throws
     * NullPointerException.
     */
    private static ClientConfig clientConfig;

    public static void initAudit(ClientConfig config) {
        if (!initialized) {
            clientConfig = config;
            // AuditFactory is set up only for the audit-system route, where AuditServer later
            // fetches its audit object from it.
            if (config.ENABLE_LOG_TO_AUDIT_SYSTEM) {
                AuditFactory.init(config.AUDIT_SERVER_CONFIG_PATH,
                                  config.API_PKCS12_PATH,
                                  config.API_PKCS12_PASSWORD,
                                  config.API_PKCS12_CERT_ALIAS,
                                  config.API_PRIVATE_KEY_PASSWORD,
                                  config.GARREVEL_CLIENT_DOMAIN,
                                  config.GARREVEL_CLIENT_ID);
            }
            initialized = true;
        }
    }

    public static enum AppLogEventId implements EventId {
        REQUEST_PROCESSING_INFO,
        REQUEST_PROCESSING_ERROR,
        RESPONSE_PROCESSING_INFO,
        RESPONSE_PROCESSING_ERROR,
        RESPONSE_STATUS_NOT_SUCCESS,
        REQUEST_GENERATION_ERROR,
        OUTGOING_REQUEST_INFO,
        OUTGOING_RESPONSE_INFO,
        SIGNATURE_VALIDATION_INFO,
        SIGNATURE_VALIDATION_ERROR,
        SIGNATURE_VALIDATED,
        AUTHENTICATION_TOKEN_PROCESSING_INFO,
        AUTHENTICATION_TOKEN_PROCESSING_ERROR,
        AUTHENTICATION_TOKEN_FOUND,
        AUTHENTICATION_TOKEN_NOT_FOUND,
        AUTHORIZATION_TOKEN_PROCESSING_INFO,
        AUTHORIZATION_TOKEN_PROCESSING_ERROR,
        AUTHORIZATION_TOKEN_FOUND,
        AUTHORIZATION_TOKEN_NOT_FOUND,
        ATTRIBUTE_PROCESSING_INFO,
        ATTRIBUTE_PROCESSING_ERROR,
        ATTRIBUTES_FOUND,
        NO_ATTRIBUTES_FOUND,
        ASSERTION_PROCESSING_INFO,
        ASSERTION_PROCESSING_ERROR,
        CONDITION_GENERATION_INFO,
        CONDITIONS_NOT_FULFILLED,
        NO_PROVIDER_INFO_FOUND,
        ORIGIN_ISSUER_PROCESSING_INFO,
        ORIGIN_ISSUER_PROCESSING_ERROR,
        ORIGIN_ISSUER_FOUND,
        ORIGIN_ISSUER_NOT_FOUND;

        @Override
        public String getEventId() {
            return name();
        }
    }

    private AuditDelegate appLogAuditDelegate;

    /**
     * handlerName becomes the log4j logger name for AuditLocal, or the name passed to
     * AuditFactory.getAudit for AuditServer.
     */
    public Audit(String handlerName) {
        if (clientConfig.ENABLE_LOG_TO_AUDIT_SYSTEM) {
            appLogAuditDelegate = new AuditServer(handlerName);
        } else {
            appLogAuditDelegate = new AuditLocal(handlerName, clientConfig.LOG_CONFIG_PATH);
        }
    }

    /**
     * Must run for each request before the ServletRequest overloads of audit are used; calling it
     * again replaces the request's transaction with a new one.
     */
    public static void initRequest(ServletRequest request) {
        request.setAttribute(TRANSACTION_ATTRIBUTE, new Transaction());
    }

    public void audit(Level level, ServletRequest request, AppLogEventId eventId, String msg) {
        audit(level, getTransaction(request), eventId, msg);
    }

    public void audit(Level level, ServletRequest request, AppLogEventId eventId, Exception ex) {
        audit(level, getTransaction(request), eventId, ex);
    }

    public void audit(Level level, Transaction transaction, AppLogEventId eventId, String msg) {
        appLogAuditDelegate.audit(level, transaction, eventId, msg);
    }

    public void audit(Level level, Transaction transaction, AppLogEventId eventId, Exception ex) {
        appLogAuditDelegate.audit(level, transaction, eventId, ex);
    }

    /**
     * Throws rather than returning null, so a request that skipped initRequest fails at the audit
     * call; a non-Transaction value under the attribute name fails with ClassCastException.
     */
    private Transaction getTransaction(ServletRequest request) {
        Object transaction = request.getAttribute(TRANSACTION_ATTRIBUTE);
        if (transaction == null) {
            throw new IllegalStateException("Request not initialized for auditing");
        }
        return (Transaction) transaction;
    }
}
