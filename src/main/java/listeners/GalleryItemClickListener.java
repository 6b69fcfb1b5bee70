package listeners;

import com.ixdevex.notificationhistorylog.media.helpers.GalleryModel;

/** Told when the user taps a media item of a gallery list of the given fragment type. */
public interface GalleryItemClickListener {

    void onItemClick(GalleryModel model, String fragmentType);
}
