package common;

/**
 * Receives an id, or an id with its result code, once it is known.
 */
public interface IdCallback<T> {
    void onResult(T result);
}
