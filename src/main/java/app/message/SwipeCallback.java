/*
 * Adapts ItemTouchHelper swipe handling so that only NotificationHistoryAdapter.AppViewHolder rows
 * react. For those rows, the selection, drawing and clearing steps act on the row's itemLayout
 * instead of the whole item view. A finished swipe is passed to the SwipeListener with the holder,
 * direction and adapter position. Other holder types are ignored in every override except onMove
 * and convertToAbsoluteDirection.
 */
package app.message;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.history.adapter.NotificationHistoryAdapter;

public class SwipeCallback extends ItemTouchHelper.SimpleCallback {
    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true accepts any drag without moving anything. Drags start only if dragDirs
        // was non-zero.
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The holder is null when the gesture ends, and nothing is done then; clearView resets the
        // row instead.
        if (viewHolder != null) {
            if(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder) {
                // Only itemLayout is handled, so parts of the row outside it stay in place while
                // it slides.
                final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder) viewHolder).itemLayout;
                getDefaultUIUtil()
                        .onSelected(foregroundView);
            }
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) {
            return;
        }

        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the adapter changed
        // before the next layout, so the listener must check the position before using it.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        // Resets the offset that onChildDraw applied, so a reused holder is drawn at rest.
        getDefaultUIUtil()
                .clearView(foregroundView);
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                            float dY, int actionState, boolean isCurrentlyActive) {

        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        // dX is the horizontal swipe offset. For example, dX = -120 shifts itemLayout 120 px to
        // the left while the rest of the row stays put.
        getDefaultUIUtil()
                .onDraw(c, recyclerView, foregroundView, dX,
                        dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                float dY, int actionState, boolean isCurrentlyActive) {

        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        getDefaultUIUtil()
                .onDrawOver(c, recyclerView, foregroundView, dX,
                        dY, actionState, isCurrentlyActive);
    }

    /**
     * Receives each completed swipe on an AppViewHolder, with the adapter position taken at the
     * moment of the swipe.
     */
    public interface SwipeListener {
        void onItemSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}
