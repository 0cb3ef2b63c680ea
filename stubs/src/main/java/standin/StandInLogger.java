// Part of the stand-in server (not Paper's API): the console log.
package standin;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A logger that prefixes its messages (plug-in loggers prefix "[Name] ") and hands them to its
 * parent; the server's own logger prints "[HH:mm:ss LEVEL]: message" to standard output and keeps
 * every line for tests.
 */
public final class StandInLogger extends Logger {

    private final String prefix;

    private StandInLogger(String name, String prefix) {
        super(name, null);
        this.prefix = prefix;
        setLevel(Level.ALL);
    }

    /** The server's logger: prints to {@code out} and records into {@code lines}. */
    static StandInLogger server(PrintStream out, List<String> lines) {
        StandInLogger logger = new StandInLogger("StandIn", "");
        logger.setUseParentHandlers(false);
        logger.addHandler(new ConsoleHandler(out, lines));
        logger.setLevel(Level.INFO);
        return logger;
    }

    /** A plug-in's logger, whose lines go through the server's. */
    static StandInLogger plugin(String pluginName, Logger server) {
        StandInLogger logger = new StandInLogger(pluginName, "[" + pluginName + "] ");
        logger.setParent(server);
        logger.setUseParentHandlers(true);
        return logger;
    }

    @Override
    public void log(LogRecord logRecord) {
        if (!prefix.isEmpty()) {
            logRecord.setMessage(prefix + logRecord.getMessage());
        }
        super.log(logRecord);
    }

    /** Prints and records each record as plain text. */
    private static final class ConsoleHandler extends Handler {

        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

        private final PrintStream out;
        private final List<String> lines;
        private final Formatter messages = new Formatter() {
            @Override
            public String format(LogRecord logRecord) {
                return formatMessage(logRecord);
            }
        };

        ConsoleHandler(PrintStream out, List<String> lines) {
            this.out = out;
            this.lines = lines;
        }

        @Override
        public void publish(LogRecord logRecord) {
            if (!isLoggable(logRecord)) {
                return;
            }
            String level = logRecord.getLevel() == Level.WARNING ? "WARN"
                    : logRecord.getLevel() == Level.SEVERE ? "ERROR" : logRecord.getLevel().getName();
            String message = messages.format(logRecord);
            List<String> text = new ArrayList<>();
            text.add("[" + LocalTime.now().format(TIME) + " " + level + "]: " + message);
            if (logRecord.getThrown() != null) {
                StringWriter trace = new StringWriter();
                logRecord.getThrown().printStackTrace(new PrintWriter(trace));
                text.add(trace.toString().stripTrailing());
            }
            synchronized (lines) {
                lines.add(level + ": " + message
                        + (logRecord.getThrown() == null ? "" : " | " + logRecord.getThrown()));
                for (String line : text) {
                    out.println(line);
                }
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
            out.flush();
        }
    }
}
