package listeners;

/**
 * The status a StatusListener is told about: whether the app's access is granted.
 */
public enum Status {
    GRANTED,
    NOT_GRANTED
}
