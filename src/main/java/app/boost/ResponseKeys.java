/*
 * Key names used when reading fields from the server's JSON reply.
 */
package app.boost;

public interface ResponseKeys {
    String KEY_ERRNO = "errno";
    String KEY_DATA = "data";
}
