/*
 * Back-end contract for Audit: record a message or exception with its level, transaction and event
 * id.
 */
package eu.garrevel.identityaggregator.client;

import eu.garrevel.commons.audit.Transaction;

public interface AuditDelegate {
    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, String msg);

    public void audit(Audit.Level level, Transaction transaction, Audit.EventId eventId, Exception ex);
}
