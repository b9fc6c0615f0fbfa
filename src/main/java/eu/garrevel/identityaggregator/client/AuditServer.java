/*
 * Sends audit events to the central audit system through the commons audit library. Audit creates
 * this delegate only when audit-system logging is enabled, which is the same condition under which
 * initAudit calls AuditFactory.init. The constructor fetches an audit object by handler name. Each
 * call converts the level and passes the transaction and the event id text through unchanged.
 */
package eu.garrevel.identityaggregator.client;

import eu.garrevel.commons.audit.AuditFactory;
import eu.garrevel.commons.audit.Transaction;

public class AuditServer implements AuditDelegate {
    private eu.garrevel.commons.audit.Audit audit;

    public AuditServer(String handlerName) {
        audit = AuditFactory.getAudit(handlerName);
    }

    @Override
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg) {
        audit.audit(translateLevel(level), transaction, eventId.getEventId(), msg);
    }

    @Override
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex) {
        audit.audit(translateLevel(level), transaction, eventId.getEventId(), ex);
    }

    /**
     * Maps each of the five local levels to the library level of the same name, so WARN becomes
     * the library's WARN.
     */
    private eu.garrevel.commons.audit.Audit.Level translateLevel(Audit.Level level) {
        eu.garrevel.commons.audit.Audit.Level newLevel = null;
        switch (level) {
            case DEBUG:
                newLevel = eu.garrevel.commons.audit.Audit.Level.DEBUG;
                break;
            case ERROR:
                newLevel = eu.garrevel.commons.audit.Audit.Level.ERROR;
                break;
            case INFO:
                newLevel = eu.garrevel.commons.audit.Audit.Level.INFO;
                break;
            case TRACE:
                newLevel = eu.garrevel.commons.audit.Audit.Level.TRACE;
                break;
            case WARN:
                newLevel = eu.garrevel.commons.audit.Audit.Level.WARN;
                break;
        }
        return newLevel;
    }
}
