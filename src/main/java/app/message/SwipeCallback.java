package app.message;

import android.graphics.Canvas;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.k_2;

import app.history.adapter.NotificationHistoryAdapter;

public class SwipeCallback extends k_2.h_2 {
    private SwipeListener listener;

    public SwipeCallback(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        // Must not be null, since every accepted swipe calls it.
        this.listener = listener;
    }

    @Override
    public boolean z(RecyclerView recyclerView, RecyclerView.D_2 viewHolder, RecyclerView.D_2 target) {
        // Reports true for every pair of holders, whatever their type.
        return true;
    }

    @Override
    public void B(RecyclerView.D_2 viewHolder, int actionState) {
        // Only non-null AppViewHolder instances are handled. Their itemLayout is passed on, and
        // anything else is ignored.
        if (viewHolder != null) {
            if(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder) {
                final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder) viewHolder).itemLayout;
                k_2.e_2.i()
                        .b(foregroundView);
            }
        }
    }

    @Override
    public void C(RecyclerView.D_2 viewHolder, int direction) {
        // Swipes on other holder types never reach the listener.
        if (!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) {
            return;
        }

        // The position is read at swipe time and can be RecyclerView.NO_POSITION (-1) if the item
        // is no longer bound.
        listener.onItemSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.D_2 viewHolder) {
        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        k_2.e_2.i()
                .a(foregroundView);
    }

    @Override
    public int d(int flags, int layoutDirection) {
        return super.d(flags, layoutDirection);
    }

    @Override
    public void v(Canvas c, RecyclerView recyclerView, RecyclerView.D_2 viewHolder, float dX,
                            float dY, int actionState, boolean isCurrentlyActive) {

        // Other holder types draw nothing here, because the superclass method is not called.
        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        k_2.e_2.i()
                .c(c, recyclerView, foregroundView, dX,
                        dY, actionState, isCurrentlyActive);
    }

    @Override
    public void w(Canvas c, RecyclerView recyclerView, RecyclerView.D_2 viewHolder, float dX,
                                float dY, int actionState, boolean isCurrentlyActive) {

        if(!(viewHolder instanceof NotificationHistoryAdapter.AppViewHolder)) { return; }
        final RelativeLayout foregroundView = ((NotificationHistoryAdapter.AppViewHolder)viewHolder).itemLayout;

        k_2.e_2.i()
                .d(c, recyclerView, foregroundView, dX,
                        dY, actionState, isCurrentlyActive);
    }

    public interface SwipeListener {
        void onItemSwiped(RecyclerView.D_2 viewHolder, int direction, int position);
    }
}
