package listeners;

/** Told when the status it watches changes. */
public interface StatusListener {

    void onStatusChanged(Status status);
}
