package notification.database;

/**
 * Receives the outcome of a background database call on the main thread: the value, or the error
 * that stopped it.
 */
public interface ValueCallback<T> {

    void onResult(T value);

    void onError(Throwable t);
}
