package adapters;

/** Asked to scroll the list when a group opens, so that its header and rows come into view. */
public interface RowMoveListener {

    void onScrollRequested(int headerPosition, int lastRowPosition);
}
