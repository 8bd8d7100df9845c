/*
 * Filters that Logger consults before passing a message to its save writers; each filter sees only
 * the level, not the text.
 */
package app.boost;

/**
 * Filters that decide which messages the saved log keeps.
 */
public class LogFilters {

    public interface LogFilter {
        boolean accept(Logger.LogLevel level);
    }

    /**
     * Keeps messages of the given level and above.
     */
    public static class LevelFilter implements LogFilter {

        private final Logger.LogLevel minLevel;

        public LevelFilter(Logger.LogLevel minLevel) {
            this.minLevel = minLevel;
        }

        @Override
        public boolean accept(Logger.LogLevel level) {
            // Relies on the enum's declaration order DEBUG, INFO, WARN, ERROR: with a minimum of
            // WARN, WARN and ERROR pass while DEBUG and INFO don't.
            return level.compareTo(minLevel) >= 0;
        }
    }
}
