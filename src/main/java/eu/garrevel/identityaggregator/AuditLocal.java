/*
 * Writes audit events to a log4j logger named after the handler, formatting each entry as the
 * event id, a colon and the message. The transaction argument is accepted to satisfy the delegate
 * contract but is not used, so locally logged events carry no correlation data. Audit creates it
 * when the audit system is off, and for application events when they are not sent to the server.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AuditLocal implements AuditDelegate {

    private Logger logger;

    public AuditLocal(String handlerName, String logConfigPath) {
        // Reconfigures log4j from the properties file each time an instance is built; since log4j
        // configuration is global, every AuditLocal affects all loggers.
        PropertyConfigurator.configure(logConfigPath);
        this.logger = Logger.getLogger(handlerName);
    }

    /**
     * Maps each level to the log4j method of the same name, so "AUTHENTICATION: User u
     * Authenticated to i." is logged at the chosen level and filtered by that logger's threshold.
     */
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg) {
        switch (level) {
            case DEBUG:
                logger.debug(eventId.getEventId() + ": " + msg);
                break;
            case ERROR:
                logger.error(eventId.getEventId() + ": " + msg);
                break;
            case INFO:
                logger.info(eventId.getEventId() + ": " + msg);
                break;
            case TRACE:
                logger.trace(eventId.getEventId() + ": " + msg);
                break;
            case WARN:
                logger.warn(eventId.getEventId() + ": " + msg);
                break;
        }      
    }

    /**
     * Uses the exception message as text and passes the exception itself, so log4j also prints its
     * stack trace.
     */
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex) {
        switch (level) {
            case DEBUG:
                logger.debug(eventId.getEventId() + ": " + ex.getMessage(), ex);
                break;
            case ERROR:
                logger.error(eventId.getEventId() + ": " + ex.getMessage(), ex);
                break;
            case INFO:
                logger.info(eventId.getEventId() + ": " + ex.getMessage(), ex);
                break;
            case TRACE:
                logger.trace(eventId.getEventId() + ": " + ex.getMessage(), ex);
                break;
            case WARN:
                logger.warn(eventId.getEventId() + ": " + ex.getMessage(), ex);
                break;
        }        
    }
}
