package net.lorletix.quests.core.diag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns a caught throwable into a short, quotable reference id (e.g.
 * {@code SQ-7F2A}) for end-user messages, logging the full stack trace at most
 * once a minute per distinct failure so a broken menu click cannot flood the
 * console.
 */
public final class ErrorReporter {

    private final Logger logger;
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String lastId = "-";
    private volatile String lastMessage = "-";

    public ErrorReporter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Reports an error and returns its reference id. {@code context} names the
     * failing site and is part of the dedup key.
     */
    public String report(Throwable error, String context) {
        // The id is the counter in hex plus the low 12 bits of the clock in hex, with no padding.
        // For example, counter 42 and clock bits 0x7F2 give "SQ-2A7F2".
        String id = "SQ-" + Integer.toHexString(counter.incrementAndGet()).toUpperCase()
                + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFF)).toUpperCase();
        // Updated on every report, including ones whose log line is suppressed.
        lastId = id;
        lastMessage = context + ": " + error.getClass().getSimpleName() + " " + error.getMessage();

        // The key uses the class name and the top stack frame but not the message, so the same
        // failure with different messages shares one throttle.
        String signature = context + "|" + error.getClass().getName() + "|"
                + (error.getStackTrace().length > 0 ? error.getStackTrace()[0].toString() : "?");
        long now = System.currentTimeMillis();
        Long previous = lastLogged.get(signature);
        // A signature logs again only once more than 60 000 ms have passed since its last logged
        // report.
        if (previous == null || now - previous > 60_000L) {
            lastLogged.put(signature, now);
            logger.log(Level.SEVERE, "[" + id + "] " + context, error);
        }
        return id;
    }

    public String lastId() {
        return lastId;
    }

    public String lastMessage() {
        return lastMessage;
    }

    public int count() {
        return counter.get();
    }
}
