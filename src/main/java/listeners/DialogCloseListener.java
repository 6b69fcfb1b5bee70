package listeners;

/** Told when the user closes a dialog with its OK button. */
public interface DialogCloseListener {

    void close();
}
