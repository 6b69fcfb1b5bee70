package host;

/**
 * Tied to the life of the screen that hosts a list: the screen disposes it when it is destroyed.
 */
public class HostCallback {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
