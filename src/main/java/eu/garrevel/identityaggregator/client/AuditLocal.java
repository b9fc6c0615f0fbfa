/*
 * Writes audit events to a log4j logger instead of the central audit system. The constructor loads
 * the log4j settings from the given properties file and takes the logger named after the handler.
 * Each audit call prefixes the text with the event id and calls the logger method that matches the
 * level.
 */
package eu.garrevel.identityaggregator.client;

import eu.garrevel.commons.audit.Transaction;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class AuditLocal implements AuditDelegate {
    private Logger logger;

    public AuditLocal(String handlerName, String logConfigPath) {
        // PropertyConfigurator configures log4j globally, so each new AuditLocal reloads the
        // settings from this path for all loggers.
        PropertyConfigurator.configure(logConfigPath);
        logger = Logger.getLogger(handlerName);
    }

    @Override
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg) {
        // All five levels have a case; a null level throws NullPointerException at the switch.
        // Output looks like ATTRIBUTES_FOUND: text.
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

    @Override
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex) {
        // The exception is passed as well, so log4j prints its stack trace; an exception without a
        // message produces text such as SIGNATURE_VALIDATION_ERROR: null.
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
