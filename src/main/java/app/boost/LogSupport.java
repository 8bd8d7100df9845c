/*
 * Defines the single write call Logger makes on each writer; the console writer passes the level's
 * android.util.Log priority on to logcat.
 */
package app.boost;

import android.util.Log;

/**
 * What Logger writes to, and the writer that prints to the console (logcat).
 */
public class LogSupport {

    public interface LogWriter {
        void write(Logger.LogLevel level, String tag, String message);
    }

    public static class ConsoleLogWriter implements LogWriter {
        @Override
        public void write(Logger.LogLevel level, String tag, String message) {
            Log.println(level.priority, tag, message);
        }
    }
}
