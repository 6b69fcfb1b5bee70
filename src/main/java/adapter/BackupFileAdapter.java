/*
 * Shows the backup files as rows with a date, a notification count and a radio button, and keeps
 * at most one row chosen. Binding ticks a radio only when its position equals selectedPosition. A
 * tap on the row or on its radio records the holder's current position, redraws every row so that
 * the old choice unticks, and passes that item's path to the listener.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevex.notificationhistorylog.R;

import java.util.List;

import model.BackupFileItem;

/**
 * The backup files of the restore dialog, one choosable row each. Choosing a row tells the
 * listener its path.
 */
public class BackupFileAdapter extends RecyclerView.Adapter<BackupFileAdapter.ViewHolder> {

    private final Context context;
    private final List<BackupFileItem> items;
    private final OnBackupFileSelectedListener listener;
    /**
     * NO_POSITION matches no row, so every radio starts unticked until the first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public BackupFileAdapter(Context context, List<BackupFileItem> items, OnBackupFileSelectedListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final TextView date;
        final TextView count;

        ViewHolder(View view) {
            super(view);
            radio = view.findViewById(R.id.backup_file_radio);
            date = view.findViewById(R.id.backup_file_date);
            count = view.findViewById(R.id.backup_file_count);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_backup_file, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BackupFileItem item = items.get(position);
        holder.date.setText(item.getDate());
        // The count is filled into a string resource with one argument, so the wording and number
        // format come from the resources.
        holder.count.setText(context.getResources().getString(R.string.backup_file_notification_count, item.getCount()));
        holder.radio.setChecked(position == selectedPosition);
        View.OnClickListener select = v -> {
            // The position is read from the holder at tap time rather than captured at bind time,
            // so it reflects where the row is now.
            selectedPosition = holder.getAdapterPosition();
            // A full redraw is what unticks the previously chosen row; refreshing only the tapped
            // row would leave the old radio ticked too.
            notifyDataSetChanged();
            listener.onFileSelected(items.get(selectedPosition).getPath());
        };
        holder.itemView.setOnClickListener(select);
        // The radio gets the same listener, so tapping the button itself also chooses the row.
        holder.radio.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
