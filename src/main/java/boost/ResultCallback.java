/*
 * A single-method callback that turns a result of type T into a value of type R.
 */
package boost;

/**
 * A result handed back from an async request.
 *
 * @param <T> the result type
 * @param <R> what the handler returns
 */
public interface ResultCallback<T, R> {
    R onResult(T result);
}
