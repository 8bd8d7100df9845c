/*
 * Returns the value unchanged, or throws a RuntimeException with the given message when the value
 * is null.
 */
package app.boost;

public class NonNullChecker {

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            fail(message);
        }
        return obj;
    }

    public static void fail(String message) {
        throw new RuntimeException(message);
    }
}
