/*
 * Stand-in for the audit server client of the maker's audit library: each event is appended, with
 * its level, event id and transaction id, to the log file named in the audit configuration.
 */
package eu.garrevel.commons.audit;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Audit {

    public enum Level {
        DEBUG, ERROR, INFO, TRACE, WARN
    }

    private final String handlerName;
    private final String logFile;
    private final String source;

    Audit(String handlerName, String logFile, String source) {
        this.handlerName = handlerName;
        this.logFile = logFile;
        this.source = source;
    }

    public void audit(Level level, Transaction transaction, String eventId, String msg) {
        write(level, transaction, eventId, msg);
    }

    public void audit(Level level, Transaction transaction, String eventId, Exception ex) {
        write(level, transaction, eventId, String.valueOf(ex));
    }

    private void write(Level level, Transaction transaction, String eventId, String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level
                + " [" + eventId + "] transaction=" + (transaction == null ? "-" : transaction.getId())
                + " source=" + source + " handler=" + handlerName + " " + msg;
        synchronized (Audit.class) {
            try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
                out.println(line);
            } catch (IOException ex) {
                System.err.println(line);
            }
        }
    }
}
