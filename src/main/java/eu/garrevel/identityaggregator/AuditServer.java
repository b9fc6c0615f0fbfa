/*
 * Forwards events to the audit library obtained from AuditFactory, passing the Transaction through
 * so events from one request stay correlated. Event ids are sent as strings, and levels are
 * translated into the library's own enum. Instances must be created only after AuditFactory.init
 * has run; Audit ensures this by building AuditServer only when initAudit initialised the library.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.AuditFactory;
import eu.garrevel.commons.audit.Transaction;

public class AuditServer implements AuditDelegate {

    private eu.garrevel.commons.audit.Audit audit;

    public AuditServer(String handlerName) {
        // Looks up the library audit object under the handler name once, so each event call reuses
        // it.
        this.audit = AuditFactory.getAudit(handlerName);
    }
    
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg) {
        this.audit.audit(translateLevel(level), transaction, eventId.getEventId(), msg);
    }

    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex) {
        this.audit.audit(translateLevel(level), transaction, eventId.getEventId(), ex);
    }

    /**
     * Covers all five constants of Audit.Level, so any non-null level maps to the library level
     * with the same name; a null level throws NullPointerException at the switch.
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
