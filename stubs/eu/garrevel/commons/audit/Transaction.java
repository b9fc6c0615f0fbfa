/*
 * Stand-in for the audit library's Transaction (the maker's library is not served by any registry):
 * one id that ties together the audit events of one request.
 */
package eu.garrevel.commons.audit;

import java.util.UUID;

public class Transaction {

    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
