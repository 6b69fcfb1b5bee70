/*
 * Binds gallery items of one media type into a grid of cells, each with an image and a file name.
 * On each bind the media type string picks the look: audio files and documents get a fixed icon
 * with the name shown, and every other type gets a thumbnail that Glide loads from the item's
 * path, with the name hidden. A tap hands the item and that same media type to the listener.
 */
package app.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixdevex.notificationhistorylog.R;
import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;

import java.util.ArrayList;

import listeners.GalleryItemClickListener;

/**
 * The grid of one media type. Images, videos and GIFs show a thumbnail; audio files and documents
 * show an icon with the file name. A tap is passed to the listener with the fragment type.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    /**
     * The fragment's own list: it fills it and removes deleted items from it.
     */
    final ArrayList<GalleryModel> items;
    /**
     * Used both to inflate the cells and as Glide's lifecycle scope.
     */
    private final Context context;
    /**
     * Fixed for the adapter's lifetime, so every cell takes the same branch of the switch below.
     */
    private final String mediaType;
    private final GalleryItemClickListener listener;

    public GalleryAdapter(Context context, ArrayList<GalleryModel> items, String mediaType, GalleryItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gallery_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GalleryModel model = items.get(position);
        holder.name.setText(model.getFileName());

        // A String switch compares by equality; any value other than the two listed falls to the
        // thumbnail branch.
        switch (mediaType) {
            case "gallery_fragment_type_audios":
                holder.thumbnail.setImageResource(R.drawable.ic_sound);
                // Each branch sets the name's visibility, because a reused holder keeps whatever
                // its previous bind left.
                holder.name.setVisibility(View.VISIBLE);
                break;

            case "gallery_fragment_type_documents":
                holder.thumbnail.setImageResource(R.drawable.ic_vector_gallery_empty_document);
                holder.name.setVisibility(View.VISIBLE);
                break;

            default:
                // centerCrop fills the image view and crops whatever overflows it, instead of
                // letterboxing.
                Glide.with(context).load(model.getMediaPath()).centerCrop().into(holder.thumbnail);
                holder.name.setVisibility(View.GONE);
                break;
        }

        holder.itemView.setOnClickListener(v -> listener.onItemClick(model, mediaType));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.gallery_item_thumbnail);
            name = itemView.findViewById(R.id.gallery_item_name);
        }
    }
}
