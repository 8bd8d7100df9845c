/*
 * Static, process-wide log hub. Each call builds one line from the caller's tag and parts and
 * sends it to every print writer; when saving is on and all filters pass, it also goes to every
 * save writer. All state lives in static volatile flags and copy-on-write lists, so settings can
 * change from any thread while logging goes on. Setup order matters: writers added before
 * initWriters become print writers, writers added after it become save writers, and the switch
 * can't be undone.
 */
package app.boost;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide log. Nothing is written until setEnabled(true). Writers added before initWriters()
 * print every message; writers added after it keep the saved log and get a message only while
 * setSaveLog(true) holds and every filter accepts its level.
 */
public class Logger {

    public enum LogLevel {
        /**
         * The declaration order is the severity order that LevelFilter compares.
         */
        DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR);

        /**
         * The matching android.util.Log priority.
         */
        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Copy-on-write lists let write loop over them without a lock while writers or filters are
     * being added.
     */
    private static final List<LogSupport.LogWriter> printWriters = new CopyOnWriteArrayList<>();
    private static final List<LogSupport.LogWriter> saveWriters = new CopyOnWriteArrayList<>();
    private static final List<LogFilters.LogFilter> filters = new CopyOnWriteArrayList<>();

    private static volatile boolean enabled;
    private static volatile boolean writersInitialized;
    private static volatile boolean saveLog;
    private static volatile boolean printThread;
    /**
     * Defaults to "Logger" until setTag changes it.
     */
    private static volatile String tag = "Logger";

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * The tag every writer gets; the caller's own tag goes into the message.
     */
    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    /**
     * The list is chosen at the moment the writer is added, so a writer added before initWriters
     * stays a print writer for good.
     */
    public static void addWriter(LogSupport.LogWriter writer) {
        (writersInitialized ? saveWriters : printWriters).add(writer);
    }

    /**
     * Ends the print writers: writers added from now on keep the saved log.
     */
    public static void initWriters() {
        // Nothing sets this back to false, so the switch is one-way.
        writersInitialized = true;
    }

    public static void addFilter(LogFilters.LogFilter filter) {
        filters.add(filter);
    }

    public static void setSaveLog(boolean saveLog) {
        Logger.saveLog = saveLog;
    }

    /**
     * Prefixes each message with the name of the thread that logs it.
     */
    public static void setPrintThread(boolean printThread) {
        Logger.printThread = printThread;
    }

    public static void log(String tag, String message) {
        write(LogLevel.DEBUG, tag, message);
    }

    /**
     * Same as debug; log and print do the same with a single String.
     */
    public static void logAll(String tag, Object... messages) {
        write(LogLevel.DEBUG, tag, messages);
    }

    public static void debug(String tag, Object... messages) {
        write(LogLevel.DEBUG, tag, messages);
    }

    public static void print(String tag, String message) {
        write(LogLevel.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(LogLevel.INFO, tag, message);
    }

    public static void warn(String tag, Object... messages) {
        write(LogLevel.WARN, tag, messages);
    }

    public static void error(String tag, Object... messages) {
        write(LogLevel.ERROR, tag, messages);
    }

    /**
     * Writes under the tag "trace" at WARN, and write turns the throwable into its full stack
     * trace.
     */
    public static void trace(Throwable throwable) {
        write(LogLevel.WARN, "trace", throwable);
    }

    /**
     * The parts are joined by spaces; a Throwable is written with its stack trace.
     */
    private static void write(LogLevel level, String callerTag, Object... messages) {
        // Checked first, so a disabled logger doesn't build the text at all.
        if (!enabled) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (printThread) {
            // With printThread on, a line looks like "[main] AppTasks: update download failed".
            text.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        text.append(callerTag).append(':');
        for (Object message : messages) {
            // Each part is preceded by a space, so the parts ("a", 3) give "Tag: a 3"; a null part
            // prints as "null".
            text.append(' ').append(message instanceof Throwable
                    ? Log.getStackTraceString((Throwable) message) : message);
        }
        String line = text.toString();
        // Print writers get every message, whatever saveLog and the filters say.
        for (LogSupport.LogWriter writer : printWriters) {
            writer.write(level, tag, line);
        }
        // Filters are checked once per message, not once per writer; with no filters, every
        // message passes.
        if (saveLog && accepted(level)) {
            for (LogSupport.LogWriter writer : saveWriters) {
                writer.write(level, tag, line);
            }
        }
    }

    private static boolean accepted(LogLevel level) {
        // One rejecting filter is enough to drop the message, so filters combine as AND.
        for (LogFilters.LogFilter filter : filters) {
            if (!filter.accept(level)) {
                return false;
            }
        }
        return true;
    }
}
