package adapters;

/** Told when a list row moves, so the list can scroll to keep it in view. */
public interface RowMoveListener {

    void onRowMoved(int fromPosition, int toPosition);
}
