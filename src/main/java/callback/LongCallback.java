/*
 * Receives a single long value when onValue is called.
 */
package callback;

public interface LongCallback {
    void onValue(long value);
}
