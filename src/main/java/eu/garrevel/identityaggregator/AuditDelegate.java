/*
 * Sink contract for Audit's events, implemented by a log4j writer and an audit-library forwarder.
 */
package eu.garrevel.identityaggregator;

import eu.garrevel.commons.audit.Transaction;

public interface AuditDelegate {
    
    void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg);
    void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex);
}
